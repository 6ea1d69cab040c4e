/*
 * Turns an Article into a complete HTML page for display. The article body is first cleaned with
 * HtmlParser: table tags are stripped, iframes are replaced by video thumbnails, and an audio tag
 * is put in front for .mp3 or .ogg enclosures. The body is then wrapped in a page that links the
 * bundled stylesheet, plus a dark stylesheet when the dark theme preference is on. The page adds
 * inline link and title bar colors derived from the given color, a title bar with title, feed
 * name, author and date, and a link to any enclosure.
 */
package com.solralor.dailyfeed.helper;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.ColorHelper;
import com.solralor.dailyfeed.api.common.DateHelper;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.entity.Article;

import java.util.Date;

public class ArticleFormatHelper
{
	private final static String ASSETS = "file:///android_asset/";

	/**
	 * String.valueOf turns a null value into the text "null" before escaping, so missing fields
	 * show that word instead of throwing.
	 */
	private static String encode(String text)
	{
		return TextUtils.htmlEncode(String.valueOf(text));
	}

	public static String formatArticle(Context context, Article article, int color)
	{
		HtmlParser htmlParser = new HtmlParser(article.getContent());

		htmlParser.stripTags("table");

		htmlParser.replaceVideoTags();

		// The extension check is done on a lowercased copy, so "EP1.MP3" qualifies, but the
		// original enclosure text is what gets escaped and used as the source.
		if (article.getEnclosure() != null)
		{
			String enclosure = article.getEnclosure().toLowerCase();

			if (enclosure.endsWith(".mp3") || enclosure.endsWith(".ogg"))
			{
				htmlParser.addAudioTag(encode(article.getEnclosure()));
			}
		}

		// The article date is taken as seconds since the epoch and scaled to milliseconds for
		// Date; the long literal keeps the multiplication in long arithmetic.
		Date date = new Date(article.getDate() * 1000L);
		String dateStr = DateHelper.getLongDateLocaleString(context, date) + ", " + DateHelper.getTimeString(context, date);

		boolean darkThemeEnabled = com.solralor.dailyfeed.api.common.PreferencesHelper.getPreferences(context, "darkThemePreference", false);

		String darkCSS = darkThemeEnabled ? "<link rel=stylesheet href='" + ASSETS + "article/style_dark.css'>" : "";

		// only the link color is lightened for the dark theme; the title bar keeps the original color
		int linkBaseColor = color;
		if (darkThemeEnabled)
			linkBaseColor = ColorHelper.blendColors(color, Color.WHITE, 0.5f);

		// Masking with 0xFFFFFF drops the alpha byte, so the result is six hex digits; for
		// example, 0xFF3366CC becomes #3366CC.
		String alinkColor = String.format("#%06X", 0xFFFFFF & linkBaseColor);
		String titleBarColor = String.format("#%06X", 0xFFFFFF & ColorHelper.darkenColor(color));
		// With "auto", the text direction is taken from the content when the article is not marked
		// right-to-left.
		String direction = article.isRtl() ? "rtl" : "auto";

		String title = encode(StringHelper.isEmpty(article.getTitle()) ? context.getString(R.string.no_title) : article.getTitle());
		// A missing author still yields a non-breaking space, so the author subtitle is never
		// empty.
		String authorLine = article.getAuthor() == null ? "&nbsp;" : "<br/>by " + encode(article.getAuthor());

		String attachmentHTML = "";
		if (article.getEnclosure() != null)
		{
			// lastIndexOf returns -1 when there is no slash, so adding 1 gives 0 and the whole
			// enclosure becomes its title; for ".../files/ep%201.mp3" the title is "ep%201.mp3",
			// shown decoded as "ep 1.mp3".
			int slash = article.getEnclosure().lastIndexOf('/') + 1;
			String enclosureTitle = article.getEnclosure().substring(slash);

			attachmentHTML = "&nbsp;<div class='attachment'><a href='" + encode(article.getEnclosure()) + "'><img src='" + ASSETS +"article/attachment.png'>" + encode(Uri.decode(enclosureTitle)) + "</a></div>";
		}

		// Each article-derived text is HTML-escaped, but the parser output is inserted as markup
		// and dateStr is used as DateHelper returns it.
		String html = "<html><head>" +
				"<meta name=viewport content='width=device-width' />"+
				"<link rel=stylesheet href='" + ASSETS + "article/style.css'>" + darkCSS +
				"<style> " +
				" a{color:" + alinkColor + ";}" +
				"  div.title_bar{background:" + titleBarColor + ";}" +
				"</style>"+
				"</head><body>" +
				"<div class='title_bar'>" +
				"<a href='" + encode(article.getUri()) + "'></a>" +
				"<div class='title' dir='" + direction + "'>" + title + "</div>" +
				"<subtitle class='feed'>" + encode(article.getParentName()) +"</subtitle>" +
				"<subtitle class='author'>" + authorLine + "</subtitle>" +
				"<subtitle class='date'>" + dateStr + "</subtitle>" +
				"</div>" +

				"<div class='content' dir='" + direction + "'>" +
				htmlParser.getHtml() +
				"</div>" +

				attachmentHTML +
				"</body></html>";

		return html;
	}
}
