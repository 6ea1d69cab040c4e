/*
 * Lists the supported reading services. Each entry carries a numeric id, a login method, an
 * enabled flag, capability flags, a display name, an Android drawable resource for its logo and a
 * registration page address. fromValue maps a stored id back to its constant. Rows are written
 * with the named constants of the nested class C so each column reads as a label. The columns must
 * follow the constructor's parameter order, because the flags are plain booleans and a swapped
 * pair would still compile.
 */
package com.solralor.dailyfeed.api.enumeration;

import com.solralor.dailyfeed.api.R;

public enum ApiEnum {

	/**
	 * Ids are not in declaration order (value 7 comes second) and must stay unique, because
	 * fromValue returns the first match. Of the ten rows, only values 1, 7 and 2 are enabled and
	 * support starring, and all ten have sub-categories and multiple categories turned off.
	 */
	TheOldReader(1,          C.LOGIN_BASIC, C.ENABLED,  C.NO_SUB_CAT,   C.SINGLE_CAT, C.STAR, C.SUBSC_IN_ROOT, "The Old Reader", R.drawable.ic_logo_the_old_reader, "https://theoldreader.com/"),
	InoReader(7,             C.LOGIN_BASIC, C.ENABLED,  C.NO_SUB_CAT,   C.SINGLE_CAT, C.STAR, C.SUBSC_IN_ROOT, "InoReader", R.drawable.ic_logo_ino_reader, "https://www.inoreader.com/"),
	/**
	 * The only row using OAuth login and allowing subscription inside a category.
	 */
	Feedly(2,                C.LOGIN_OAUTH, C.ENABLED,  C.NO_SUB_CAT,   C.SINGLE_CAT, C.STAR, C.SUBSC_IN_CAT,  "Feedly", R.drawable.ic_logo_feedly, "http://feedly.com/"),
	FeedHQ(3,                C.LOGIN_BASIC, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "Feed HQ", R.drawable.ic_logo_feed_hq, "https://feedhq.org/"),
	AOLReader(4,             C.LOGIN_BASIC, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "AOL Reader", R.drawable.ic_logo_aol_reader, "http://reader.aol.com/"),
	BazQux(5,                C.LOGIN_BASIC, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "BazQux", R.drawable.ic_logo_baz_qux, "https://bazqux.com/"),
	FeedBin(6,               C.LOGIN_BASIC, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "FeedBin", R.drawable.ic_logo_feed_bin, "https://feedbin.com/"),
	NewsBlur(8,              C.LOGIN_BASIC, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "NewsBlur", R.drawable.ic_logo_news_blur, "http://www.newsblur.com/"),
	SubReader(9,             C.LOGIN_BASIC, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "SubReader", R.drawable.ic_logo_sub_reader, "http://subreader.com/"),
	/**
	 * The only row using the BasicWithServer login.
	 */
	TinyTinyRSS(10,          C.LOGIN_BASIC_SERVER, C.DISABLED, C.NO_SUB_CAT,   C.SINGLE_CAT, C.NO_STAR, C.SUBSC_IN_ROOT, "Tiny Tiny RSS", R.drawable.ic_logo_tiny_tiny_rss, "http://tt-rss.org/");

	/**
	 * Persisted id: decode it with fromValue, not by position, because values differ from
	 * ordinals.
	 */
	public final int value;
	public final ApiLoginEnum login;
	public final boolean isEnabled;
	public final boolean subCategoriesSupported;
	public final boolean multipleCategoriesSupported;
	public final boolean starredSupported;
	public final boolean subscribeInCategorySupported;
	public final String name;
	/**
	 * Android drawable resource id from the generated R class.
	 */
	public final int iconRes;
	public final String registerUrl;

	ApiEnum(
			int value,
			ApiLoginEnum login,
			boolean isEnabled,
			boolean subCategoriesSupported,
			boolean multipleCategoriesSupported,
			boolean starredSupported,
			boolean subscribeInCategorySupported,
			String name,
			int iconRes,
			String registerUrl) {

		this.value = value;
		this.login = login;
		this.isEnabled = isEnabled;
		this.subCategoriesSupported = subCategoriesSupported;
		this.multipleCategoriesSupported = multipleCategoriesSupported;
		this.starredSupported = starredSupported;
		this.subscribeInCategorySupported = subscribeInCategorySupported;
		this.name = name;
		this.iconRes = iconRes;
		this.registerUrl = registerUrl;
	}

	/**
	 * Linear search over values(). An unknown id, such as 0 or 11, throws IllegalArgumentException
	 * rather than returning null.
	 */
	public static ApiEnum fromValue(int value) {
		ApiEnum result = null;
		for (ApiEnum apiEnum : values()) {
			if (apiEnum.value == value) {
				result = apiEnum;
				break;
			}
		}

		if (result == null) {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Several labels share a value (DISABLED, NO_SUB_CAT, SINGLE_CAT, NO_STAR and SUBSC_IN_ROOT
	 * are all false); they differ only in the meaning of the column where they are used.
	 */
	private static class C {

		private static final boolean ENABLED = true;
		private static final boolean DISABLED = false;
		private static final boolean NO_SUB_CAT = false;
		private static final boolean SINGLE_CAT = false;
		private static final boolean STAR = true;
		private static final boolean NO_STAR = false;
		private static final boolean SUBSC_IN_CAT = true;
		private static final boolean SUBSC_IN_ROOT = false;
		private static final ApiLoginEnum LOGIN_BASIC = ApiLoginEnum.Basic;
		private static final ApiLoginEnum LOGIN_BASIC_SERVER = ApiLoginEnum.BasicWithServer;
		private static final ApiLoginEnum LOGIN_OAUTH = ApiLoginEnum.Oauth;
	}
}
