/*
 * Edits an HTML string in place by walking its tags with an inner iterator that keeps a cursor
 * into the string. Each public operation rewinds the cursor first, then scans tags from the start,
 * removing text or inserting it at the cursor; getHtml returns the edited string. Tags are found
 * only by the positions of '<' and '>', and attributes by plain text search, so the text between
 * tags is never visited.
 */
package com.solralor.dailyfeed.helper;

import java.util.Iterator;

public class HtmlParser
{
	private static final String VIDEO_LINK = "<a href='%s' class='video_thumbnail'><img src='%s'><span class='play-overlay'><img src='file:///android_asset/article/play_overlay.png'></span></a>";
	private static final String GENERIC_VIDEO_THUMB = "file:///android_asset/article/video_placeholder.png";
	private static final String YOUTUBE_VIDEO_THUMB = "http://img.youtube.com/vi/%s/0.jpg";
	private static final String AUDIO_TAG = "<audio><source src='%s'></audio>";

	/**
	 * Holds the only copy of the HTML being edited, and each operation moves this shared cursor,
	 * so scans run one after another.
	 */
	HtmlIterator mHtmlIterator;

	public HtmlParser(String html)
	{
		mHtmlIterator = new HtmlIterator(html);
	}

	public String getHtml()
	{
		return mHtmlIterator.getHtml();
	}

	public String findImgTitle(String src)
	{
		mHtmlIterator.rewind();

		for (String tag : mHtmlIterator)
		{
			String tagName = getTagName(tag);

			if ("img".equalsIgnoreCase(tagName))
			{
				String uri = getArgValue(tag, "src");
				// The first img whose src matches, ignoring case, decides the result; if that tag
				// has neither title nor alt, null is returned even when a later img also matches.
				if (src.equalsIgnoreCase(uri))
				{
					// check title attribute
					String title = getArgValue(tag, "title");

					// if no title attribute, use alt
					if (title == null)
						title = getArgValue(tag, "alt");

					return title;
				}
			}
		}

		return null;
	}

	public void stripTags(String tagName)
	{
		mHtmlIterator.rewind();

		for (String tag : mHtmlIterator)
		{
			String name = getTagName(tag);

			// getTagName keeps the leading slash, so closing tags are matched by prefixing "/";
			// only the tags go, and the text between them stays, as do nested tags such as tr and
			// td.
			if (name.equalsIgnoreCase(tagName))
			{
				mHtmlIterator.remove();
			}
			else if (name.equalsIgnoreCase("/" + tagName))
			{
				mHtmlIterator.remove();
			}
		}
	}

	public void replaceVideoTags()
	{
		mHtmlIterator.rewind();

		for (String tag : mHtmlIterator)
		{
			String tagName = getTagName(tag);

			if ("iframe".equalsIgnoreCase(tagName))
			{
				String src = getArgValue(tag, "src");
				// The iframe is removed first so that its position becomes the cursor, and the
				// replacement link is added exactly where the tag was.
				mHtmlIterator.remove();

				if (src != null)
				{
					if (src.contains("?"))
						src = src.substring(0, src.indexOf("?"));

					String link = src;

					if (link.contains("//player.vimeo.com"))
					{
						int lastSlash = link.lastIndexOf('/') + 1;
						int startQuery = link.indexOf('?');

						if (startQuery < 0)
							startQuery = link.length();

						link = "http://vimeo.com/" + link.substring(lastSlash, startQuery);
					}

					String thumb = GENERIC_VIDEO_THUMB;

					if (src.contains("youtube.com/embed/"))
					{
						int lastSlash = src.lastIndexOf('/') + 1;

						int startQuery = src.contains("?") ? src.lastIndexOf('?') : src.length();

						String id = src.substring(lastSlash, startQuery);

						thumb = String.format(YOUTUBE_VIDEO_THUMB, id);
					}

					String videoLink = String.format(VIDEO_LINK, link, thumb);
					// add moves the cursor past the inserted markup, so this loop never scans the
					// new a and img tags.
					mHtmlIterator.add(videoLink);
				}
			}

			if ("/iframe".equalsIgnoreCase(tagName))
				mHtmlIterator.remove();
		}
	}

	public void addAudioTag(String source)
	{
		mHtmlIterator.rewind();
		
		// After rewind the cursor is at 0, so the audio tag goes in front of all content.
		mHtmlIterator.add(String.format(AUDIO_TAG, source));
	}

	private String getTagName(String tag)
	{
		int firstSpace = tag.indexOf(' ');
		int firstBracket = tag.indexOf('>');

		// The name ends at the first space, or else at '>'; "<img src=x>" gives "img" and "</p>"
		// gives "/p".
		int end = firstSpace < 0 ? firstBracket : firstSpace;

		// self-closing tag without attributes, e.g. <br/>
		if (firstSpace < 0 && tag.charAt(end - 1) == '/')
			end--;

		return tag.substring(1, end);
	}

	private String getArgValue(String tag, String arg)
	{
		// The search starts at index 1 at the earliest in effect, since index 0 holds '<'; a
		// result of -1 or 0 means the attribute was not found.
		int start = tag.indexOf(arg);
		// skip matches inside a longer name, e.g. "src" in "srcset"
		while (start > 0 && !tag.substring(start + arg.length()).trim().startsWith("="))
			start = tag.indexOf(arg, start + 1);
		if (start > 0)
		{
			String argEquals = tag.substring(start + arg.length()).trim();
			if (argEquals.charAt(0) == '=')
			{
				argEquals = argEquals.substring(1).trim();

				char startChar = argEquals.charAt(0);
				char endChar;

				// Quoted values start after the opening quote and end at the matching quote, while
				// unquoted ones end at the next space; src='a.png' yields a.png.
				if (startChar == '"' || startChar == '\'')
				{
					start = 1;
					endChar = startChar;
				}
				else
				{
					start = 0;
					endChar = ' ';
				}

				// an unquoted value that is the last attribute ends at the tag's '>'
				int end = argEquals.indexOf(endChar, 1);
				return argEquals.substring(start, end < 0 ? argEquals.indexOf('>') : end);
			}
		}

		return null;
	}

	/**
	 * Serves as both the iterable and the iterator, so each for-each loop reuses the same cursor
	 * and starts at the beginning only after a rewind.
	 */
	private class HtmlIterator implements Iterable<String>, Iterator<String>
	{
		private String mHtml;
		/**
		 * The index just past the last returned tag, which is also where add inserts.
		 */
		private int mPosition;
		/**
		 * The start of the last returned tag, or -1 when there is no tag that may be removed.
		 */
		private int mPrevPosition;

		public HtmlIterator(String html)
		{
			mHtml = html;
			rewind();
		}

		@Override public boolean hasNext()
		{
			// a '<' with no '>' after it is text, not a tag
			int start = mHtml.indexOf("<", mPosition);
			return start >= 0 && mHtml.indexOf(">", start) >= 0;
		}

		@Override public String next()
		{
			mPrevPosition = mHtml.indexOf("<", mPosition);
			// For "<p>hi</p>" from position 0, this step sets the previous position to 0 and the
			// position to 3 and returns "<p>"; the next call returns "</p>".
			mPosition = mHtml.indexOf(">", mPrevPosition) + 1;
			return mHtml.substring(mPrevPosition, mPosition);
		}

		@Override public void remove()
		{
			if (mPrevPosition < 0)
				throw new IllegalStateException("Call to remove() not preceded by next()");

			// Cuts out the last returned tag and moves the cursor back to its start, so the
			// following text is scanned next.
			mHtml = mHtml.substring(0, mPrevPosition) + mHtml.substring(mPosition);
			mPosition = mPrevPosition;
			mPrevPosition = -1;
		}

		public void add(String tag)
		{
			// Inserts at the cursor; clearing the previous position stops a later remove from
			// cutting the wrong range.
			mHtml = mHtml.substring(0, mPosition) + tag + mHtml.substring(mPosition);
			mPosition += tag.length();
			mPrevPosition = -1;
		}

		public void rewind()
		{
			mPosition = 0;
			mPrevPosition = -1;
		}

		public String getHtml()
		{
			return mHtml;
		}

		@Override public Iterator<String> iterator()
		{
			return this;
		}
	}
}
