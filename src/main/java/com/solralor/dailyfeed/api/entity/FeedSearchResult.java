/*
 * Represents one entry of a feed search response, built from an org.json object whose "title" and
 * "feedId" keys fill the name and url fields. Parsing first copies every present key, then passes
 * the name and description through the HTML helper, then derives an icon address from the url when
 * none was given. The HTML and URL helpers are static and shared by all instances, and their
 * setters replace them for every later parse. FeedMetadata reads this class's description, image
 * and color fields.
 */
package com.solralor.dailyfeed.api.entity;

import com.solralor.dailyfeed.api.common.HtmlHelper;
import com.solralor.dailyfeed.api.common.JsonHelper;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.common.UrlHelper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedSearchResult {

	private static final String JSON_TITLE = "title";
	private static final String JSON_FEED_ID = "feedId";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_ICON_URL = "iconUrl";
	private static final String JSON_VISUAL_URL = "visualUrl";
	private static final String JSON_COVER_URL = "coverUrl";
	private static final String JSON_COVER_COLOR = "coverColor";

	/**
	 * Defaults taken once at class load; setHtmlHelper and setUrlHelper swap them for all
	 * instances at once.
	 */
	private static HtmlHelper htmlHelper = HtmlHelper.getInstance();
	private static UrlHelper urlHelper = UrlHelper.getInstance();

	public static void setHtmlHelper(HtmlHelper htmlHelper) {
		FeedSearchResult.htmlHelper = htmlHelper;
	}

	public static void setUrlHelper(UrlHelper urlHelper) {
		FeedSearchResult.urlHelper = urlHelper;
	}

	public String name;
	public String description;
	public String url;
	public String iconUrl;
	public String visualUrl;
	public String coverUrl;
	public String coverColor;

	public FeedSearchResult(String name, String description, String url, String iconUrl, String visualUrl, String coverUrl,
							String coverColor) {

		setName(name);
		setDescription(description);
		setUrl(url);
		setIconUrl(iconUrl);
		setVisualUrl(visualUrl);
		setCoverUrl(coverUrl);
		setCoverColor(coverColor);
	}

	public FeedSearchResult(JSONObject jsonObject) throws JSONException {
		parseJson(jsonObject);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getVisualUrl() {
		return visualUrl;
	}

	public void setVisualUrl(String visualUrl) {
		this.visualUrl = visualUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getCoverColor() {
		return coverColor;
	}

	public void setCoverColor(String coverColor) {
		this.coverColor = coverColor;
	}

	/**
	 * The order matters: the conversion and favicon steps at the end read fields that the key
	 * copying sets, so running them earlier would leave the text unconverted and skip the icon
	 * fallback.
	 */
	private void parseJson(JSONObject jsonObject) throws JSONException {
		if(JsonHelper.hasKey(jsonObject, JSON_TITLE)) {
			setName(JsonHelper.parseString(jsonObject, JSON_TITLE));
		}

		if(JsonHelper.hasKey(jsonObject, JSON_FEED_ID)) {
			// Drops the first five characters without checking them, assuming the value begins
			// with "feed/"; a value shorter than five characters throws
			// StringIndexOutOfBoundsException. For example "feed/abc" gives url "abc".
			setUrl(JsonHelper.parseString(jsonObject, JSON_FEED_ID).substring(5));   //cut "feed/" prefix
		}

		if(JsonHelper.hasKey(jsonObject, JSON_DESCRIPTION)) {
			setDescription(JsonHelper.parseString(jsonObject, JSON_DESCRIPTION));
		}

		if(JsonHelper.hasKey(jsonObject, JSON_ICON_URL)) {
			setIconUrl(JsonHelper.parseString(jsonObject, JSON_ICON_URL));
		}

		if(JsonHelper.hasKey(jsonObject, JSON_VISUAL_URL)) {
			setVisualUrl(JsonHelper.parseString(jsonObject, JSON_VISUAL_URL));
		}

		if(JsonHelper.hasKey(jsonObject, JSON_COVER_URL)) {
			setCoverUrl(JsonHelper.parseString(jsonObject, JSON_COVER_URL));
		}

		if(JsonHelper.hasKey(jsonObject, JSON_COVER_COLOR)) {
			setCoverColor(JsonHelper.parseString(jsonObject, JSON_COVER_COLOR));
		}


		// Text is converted by htmlHelper and the resulting string trimmed. Values that
		// StringHelper.isEmpty rejects are left untouched, so fromHtml never sees them.
		if(!StringHelper.isEmpty(getName())) {
			setName(htmlHelper.fromHtml(getName()).toString()
					.trim());
		}
		if(!StringHelper.isEmpty(getDescription())) {
			setDescription(htmlHelper.fromHtml(getDescription()).toString()
					.trim());
		}

		// A favicon address is derived from the url only when no icon was supplied and a url
		// exists. A URISyntaxException leaves iconUrl as it was.
		if (StringHelper.isEmpty(iconUrl) && !StringHelper.isEmpty(url)) {
			try {
				setIconUrl(urlHelper.getFaviconUrl(url));
			} catch (URISyntaxException e) {
				// ignore
			}
		}
	}

	/**
	 * Elements are parsed in array order, and a non-object element makes getJSONObject throw
	 * JSONException.
	 */
	public static List<FeedSearchResult> fromJsonArray(JSONArray jsonArray) throws JSONException {
		List<FeedSearchResult> feedSearchRequestResults = new ArrayList<>();

		for (int i=0; i<jsonArray.length(); i++){
			feedSearchRequestResults.add(new FeedSearchResult(jsonArray.getJSONObject(i)));
		}

		return feedSearchRequestResults;
	}

}
