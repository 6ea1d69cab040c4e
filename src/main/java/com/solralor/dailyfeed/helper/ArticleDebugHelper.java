/*
 * Builds a fixed sample Article whose content is read from a bundled asset HTML file, returning
 * null if the asset cannot be opened or read.
 */
package com.solralor.dailyfeed.helper;

import android.content.Context;

import com.solralor.dailyfeed.api.entity.Article;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArticleDebugHelper
{
	public static Article getDebugArticle(Context context)
	{
		// Try-with-resources closes all three readers, innermost last opened first, on both
		// success and failure.
		try (InputStream inputStream = context.getAssets().open("article/sample_article.html");
			InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
			BufferedReader bufferedReader = new BufferedReader( inputStreamReader ))
		{
			StringBuffer stringBuffer = new StringBuffer();
			String line = "";
			while (( line = bufferedReader.readLine()) != null )
			{
				// readLine strips line terminators, so lines are joined with no separator and text
				// split across lines runs together.
				stringBuffer.append(line);
			}

			return new Article("debug", "Debug Article", stringBuffer.toString(), false, null, "Debug Author", 12235634L, 12235634000000L, "http://google.com", "http://google.com", false, false, "parentId", "parentName");
		}
		catch (Exception e)
		{
			// Any failure is only printed, and control then falls through to return null.
			e.printStackTrace();
		}

		return null;
	}
}
