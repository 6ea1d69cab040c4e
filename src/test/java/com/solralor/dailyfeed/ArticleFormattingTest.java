/*
 * Checks HtmlParser's tag stripping and video replacement on literal HTML, then the whole page
 * that ArticleFormatHelper.formatArticle builds, by exact substrings. The articles share a fixed
 * timestamp and link colour, so the expected colours and date prefix are constant. The dark theme
 * case sets the same preference the settings switch writes before formatting.
 */
package com.solralor.dailyfeed;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.helper.ArticleFormatHelper;
import com.solralor.dailyfeed.helper.HtmlParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The article page the pager shows: HtmlParser's rewriting of the content and ArticleFormatHelper's
 * page around it.
 */
public class ArticleFormattingTest extends AppTestBase {

    /**
     * As the assertions show, the light theme uses this colour without its alpha byte, #1565C0,
     * for links and #0F4A8D for the title bar.
     */
    private static final int BLUE = 0xFF1565C0;
    /**
     * Only the date prefix "May 6, 2024, " is asserted, so the rest of the date string is not
     * checked.
     */
    private static final long NOON_MAY_6_2024 = 1714996800L;
    /**
     * Expected as the thumbnail for every video except YouTube, which gets its own image.
     */
    private static final String PLACEHOLDER = "file:///android_asset/article/video_placeholder.png";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tablesAreUnwrappedAndOtherTagsKept() {
        // Shows that tag names match regardless of case: TABLE and Table both go, together with
        // their attributes, while their content and the tbody tags remain because only table is
        // named.
        HtmlParser parser = new HtmlParser("<TABLE class='grid'><tr><td>cell</td></tr></Table><tbody></tbody><br/>a<p>b</p>");
        parser.stripTags("table");
        assertEquals("<tr><td>cell</td></tr><tbody></tbody><br/>a<p>b</p>", parser.getHtml());
    }

    @Test
    public void embeddedVideosBecomeLinkedThumbnails() {
        // Covers four cases. The YouTube link loses its query and gets an image built from the id
        // abc123. The Vimeo link is rebuilt as vimeo.com plus the id, with the placeholder. An
        // unknown src is kept as the link with the placeholder. An iframe with no src leaves only
        // its inner text, "fallback".
        HtmlParser parser = new HtmlParser("<p>a</p><iframe width=\"560\" src=\"https://www.youtube.com/embed/abc123?rel=0\"></iframe>"
                + "<IFRAME src='https://player.vimeo.com/video/76979871?title=0' allowfullscreen></IFRAME>"
                + "<iframe src='https://maps.example/embed'></iframe><iframe>fallback</iframe><p>b</p>");
        parser.replaceVideoTags();
        assertEquals("<p>a</p>" + video("https://www.youtube.com/embed/abc123", "http://img.youtube.com/vi/abc123/0.jpg")
                + video("http://vimeo.com/76979871", PLACEHOLDER) + video("https://maps.example/embed", PLACEHOLDER)
                + "fallback<p>b</p>", parser.getHtml());
    }

    @Test
    public void anUnquotedLastAttributeIsReadAndACutOffTagStaysText() {
        // The unquoted src ends at the closing bracket, and the trailing unfinished "<a href=" is
        // copied unchanged.
        HtmlParser parser = new HtmlParser("<iframe src=https://player.vimeo.com/video/7></iframe><p>Read more <a href=");
        parser.replaceVideoTags();
        assertEquals(video("http://vimeo.com/7", PLACEHOLDER) + "<p>Read more <a href=", parser.getHtml());
    }

    @Test
    public void pageShowsTitleFeedAuthorDateDirectionAudioAndAttachment() {
        // Ampersands and brackets in the title, feed name and link must come out escaped. The %20
        // in the enclosure stays in the URLs but turns into a space in the attachment label. With
        // the fourth argument true, both the title and the content get dir='rtl'.
        Article article = new Article("1", "Fish & chips <review>", "<table><tr><td>x</td></tr></table><p>text</p>", true,
                "http://news.example/media/Episode%201.MP3", "Ana Ruiz", NOON_MAY_6_2024, 0, "http://news.example/articles/1?a=1&b=2",
                "http://news.example/", false, false, "feed/http://news.example/feed", "World & Report");

        String html = ArticleFormatHelper.formatArticle(context, article, BLUE);

        // No dark stylesheet and the light colours, because the dark preference is not set in this
        // test.
        assertThat(html, containsString("<style>  a{color:#1565C0;}  div.title_bar{background:#0F4A8D;}</style>"));
        assertThat(html, not(containsString("style_dark.css")));
        assertThat(html, containsString("<div class='title_bar'><a href='http://news.example/articles/1?a=1&amp;b=2'></a>"
                + "<div class='title' dir='rtl'>Fish &amp; chips &lt;review&gt;</div>"
                + "<subtitle class='feed'>World &amp; Report</subtitle>"
                + "<subtitle class='author'><br/>by Ana Ruiz</subtitle>"
                + "<subtitle class='date'>May 6, 2024, "));
        // The .MP3 enclosure gets an audio player before the content, and the table is unwrapped
        // as stripTags does.
        assertThat(html, containsString("<div class='content' dir='rtl'><audio><source src='http://news.example/media/Episode%201.MP3'></audio>"
                + "<tr><td>x</td></tr><p>text</p></div>"));
        assertThat(html, endsWith("</div>&nbsp;<div class='attachment'><a href='http://news.example/media/Episode%201.MP3'>"
                + "<img src='file:///android_asset/article/attachment.png'>Episode 1.MP3</a></div></body></html>"));
    }

    @Test
    public void untitledArticleWithoutAuthorGetsFallbacksAndOnlyAudioGetsAPlayer() {
        // A blank title becomes "(No title)" and a null author gives an empty &nbsp; subtitle. The
        // PDF enclosure gets an attachment link but no player, and false for the fourth argument
        // gives dir='auto'.
        Article report = new Article("2", " ", "<p>text</p>", false, "http://news.example/files/report.pdf", null, NOON_MAY_6_2024, 0,
                "http://news.example/articles/2", "http://news.example/", false, false, "feed/http://news.example/feed", "World Report");
        // With no enclosure the page ends right after the content, with no attachment block; the
        // empty author is only passed, not asserted.
        Article plain = new Article("3", "Plain", "<p>text</p>", false, null, "", NOON_MAY_6_2024, 0,
                "http://news.example/articles/3", "http://news.example/", false, false, "feed/http://news.example/feed", "World Report");

        String html = ArticleFormatHelper.formatArticle(context, report, BLUE);
        assertThat(html, containsString("<div class='title' dir='auto'>(No title)</div>"));
        assertThat(html, containsString("<subtitle class='author'>&nbsp;</subtitle>"));
        assertThat(html, containsString("<div class='content' dir='auto'><p>text</p></div>&nbsp;<div class='attachment'>"));
        assertThat(html, containsString(">report.pdf</a></div>"));
        assertThat(ArticleFormatHelper.formatArticle(context, plain, BLUE), endsWith("<p>text</p></div></body></html>"));
    }

    @Test
    public void darkThemeAddsItsStylesheetAndLightensOnlyTheLinks() {
        Article article = new Article("4", "Title", "<p>text</p>", false, null, "Ana Ruiz", NOON_MAY_6_2024, 0,
                "http://news.example/articles/4", "http://news.example/", false, false, "feed/http://news.example/feed", "World Report");
        // Writes the key the settings screen saves the dark theme switch under.
        PreferencesHelper.setPreferences(context, "darkThemePreference", true);

        String html = ArticleFormatHelper.formatArticle(context, article, BLUE);

        // Both stylesheets load in order. The link colour lightens to #8AB2DF while the title bar
        // keeps #0F4A8D.
        assertThat(html, containsString("<link rel=stylesheet href='file:///android_asset/article/style.css'>"
                + "<link rel=stylesheet href='file:///android_asset/article/style_dark.css'>"
                + "<style>  a{color:#8AB2DF;}  div.title_bar{background:#0F4A8D;}</style>"));
    }

    /**
     * Builds the markup expected for one replaced video: a link carrying the thumbnail with the
     * play overlay on top.
     */
    private static String video(String link, String thumb) {
        return "<a href='" + link + "' class='video_thumbnail'><img src='" + thumb + "'><span class='play-overlay'>"
                + "<img src='file:///android_asset/article/play_overlay.png'></span></a>";
    }
}
