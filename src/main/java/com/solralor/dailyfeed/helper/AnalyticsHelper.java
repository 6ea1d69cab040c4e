/*
 * Exposes one shared tracker, created lazily by getInstance, for reporting screen views, events,
 * timings and exceptions. The named action methods each forward a fixed category and action string
 * to sendEvent with a null label and value, so callers need not repeat these strings.
 */
package com.solralor.dailyfeed.helper;

import android.content.Context;

public class AnalyticsHelper
{
	/**
	 * Created on the first getInstance call and then returned to every later caller.
	 */
	private static AnalyticsHelper instance = null;

	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private AnalyticsHelper()
	{
	}

	public static AnalyticsHelper getInstance()
	{
		if (instance == null)
			instance = new AnalyticsHelper();

		return instance;
	}

	public void initialize(Context context, int resourceId)
	{
	}

	public void sendScreenView(String screenName)
	{
	}

	public void sendEvent(String category, String action, String label, Long value)
	{
	}

	public void sendTiming(String category, String variable, Long time)
	{
	}

	public void sendException(boolean isCaught, String description)
	{
	}

	public void sendSelectedAPI(String apiName)
	{
		// Uses the category "API" with the chosen name as the action, while the other helpers
		// below use the category "Action" with a fixed action name.
		sendEvent("API", apiName, null, null);
	}

	public void pressedRefresh()
	{
		sendEvent("Action", "Refresh", null, null);
	}

	public void unsubscribed()
	{
		sendEvent("Action", "Unsubscribed", null, null);
	}

	public void subscribed()
	{
		sendEvent("Action", "Subscribed", null, null);
	}

	public void shareArticle()
	{
		sendEvent("Action", "Share", null, null);
	}

	public void starArticle()
	{
		sendEvent("Action", "Star", null, null);
	}

	public void unstarArticle()
	{
		sendEvent("Action", "Unstar", null, null);
	}

	public void openInBrowser()
	{
		sendEvent("Action", "OpenInBrowser", null, null);
	}

	public void openImageTitle()
	{
		sendEvent("Action", "OpenImageTitle", null, null);
	}

	public void downloadImage()
	{
		sendEvent("Action", "DownloadImage", null, null);
	}

	public void refreshArticle()
	{
		sendEvent("Action", "RefreshArticle", null, null);
	}

}
