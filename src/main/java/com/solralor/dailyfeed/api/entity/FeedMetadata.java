/*
 * Holds display metadata for one feed and converts it to and from org.json objects. The metadata
 * is an id, a description, icon, visual and cover image addresses, and a cover color. Instances
 * come from explicit values, from a FeedSearchResult, or from JSON. Every path sets the id through
 * setFeedId, so a leading "feed/" is removed however the object is built. The icon and visual
 * getters fall back on each other, and toJson reads through the getters, so saved output can carry
 * both keys when only one field was set.
 */
package com.solralor.dailyfeed.api.entity;

import com.solralor.dailyfeed.api.common.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedMetadata {

	private static final String JSON_FEED_ID = "feedId";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_ICON_URL = "iconUrl";
	private static final String JSON_VISUAL_URL = "visualUrl";
	private static final String JSON_COVER_URL = "coverUrl";
	private static final String JSON_COVER_COLOR = "coverColor";

	public String feedId;
	public String description;
	public String iconUrl;
	public String visualUrl;
	public String coverUrl;
	public String coverColor;

	public FeedMetadata(String feedId, String description, String iconUrl, String visualUrl, String coverUrl, String coverColor) {
		setFeedId(feedId);
		setDescription(description);
		setIconUrl(iconUrl);
		setVisualUrl(visualUrl);
		setCoverUrl(coverUrl);
		setCoverColor(coverColor);
	}

	/**
	 * Copies the description, image and color fields from the search result. With a null result
	 * only the id is set and the rest stay null. The search result's name and url are not carried
	 * over.
	 */
	public FeedMetadata(String feedId, FeedSearchResult searchResult) {
		setFeedId(feedId);
		if(searchResult != null) {
			setDescription(searchResult.getDescription());
			setIconUrl(searchResult.getIconUrl());
			setVisualUrl(searchResult.getVisualUrl());
			setCoverUrl(searchResult.getCoverUrl());
			setCoverColor(searchResult.getCoverColor());
		}
	}

	/**
	 * Fields whose keys are absent from the object stay null.
	 */
	public FeedMetadata(JSONObject jsonObject) throws JSONException {
		parseJson(jsonObject);
	}

	public String getFeedId() {
		return feedId;
	}

	/**
	 * Requires a non-null id, since startsWith is called on it directly. For example "feed/abc" is
	 * stored as "abc" (the prefix is five characters, hence substring(5)), while "abc" is stored
	 * unchanged.
	 */
	public void setFeedId(String feedId) {
		// strip the "feed/" prefix
		if (feedId.startsWith("feed/")) {
			this.feedId = feedId.substring(5);
		} else {
			this.feedId = feedId;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Falls back to the visual address when no icon is set, so this returns null only when both
	 * are null; getVisualUrl mirrors this the other way round.
	 */
	public String getIconUrl() {
		return iconUrl == null? visualUrl : iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getVisualUrl() {
		return visualUrl == null? iconUrl : visualUrl;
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
	 * Only keys present in the object overwrite fields and the rest keep their current values, so
	 * calling this on an existing instance merges rather than resets.
	 */
	public void parseJson(JSONObject jsonObject) throws JSONException {
		if(JsonHelper.hasKey(jsonObject, JSON_FEED_ID)) {
			setFeedId(JsonHelper.parseString(jsonObject, JSON_FEED_ID));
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
	}

	/**
	 * Omits keys whose getter returns null. Example: iconUrl null and visualUrl "v" gives both
	 * "iconUrl":"v" and "visualUrl":"v", so reading the result back fills both fields.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		if (getFeedId() != null) {
			jsonObject.put(JSON_FEED_ID, getFeedId());
		}
		if (getDescription() != null) {
			jsonObject.put(JSON_DESCRIPTION, getDescription());
		}
		if (getIconUrl() != null) {
			jsonObject.put(JSON_ICON_URL, getIconUrl());
		}
		if (getVisualUrl() != null) {
			jsonObject.put(JSON_VISUAL_URL, getVisualUrl());
		}
		if (getCoverUrl() != null) {
			jsonObject.put(JSON_COVER_URL, getCoverUrl());
		}
		if (getCoverColor() != null) {
			jsonObject.put(JSON_COVER_COLOR, getCoverColor());
		}

		return jsonObject;
	}

	/**
	 * Converts elements in list order, one JSON object each.
	 */
	public static JSONArray toJsonArray(List<FeedMetadata> feedMetadataSet) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for (int i=0; i<feedMetadataSet.size(); i++){
			jsonArray.put(feedMetadataSet.get(i).toJson());
		}

		return jsonArray;
	}

	/**
	 * Throws JSONException from getJSONObject if an element is not an object.
	 */
	public static List<FeedMetadata> fromJsonArray(JSONArray jsonArray) throws JSONException {
		List<FeedMetadata> feedMetadataSet = new ArrayList<>();

		for (int i=0; i<jsonArray.length(); i++){
			feedMetadataSet.add(new FeedMetadata(jsonArray.getJSONObject(i)));
		}

		return feedMetadataSet;
	}
}
