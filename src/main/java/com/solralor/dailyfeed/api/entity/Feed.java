/*
 * Models a leaf of the category tree that carries a source url, an icon url, optional metadata and
 * a list of articles. parseJson and toJson extend the CategoryItem versions with these fields.
 * Articles are nested through Article's JSON methods, and toJson writes them only when
 * includeArticles is true. The metadata object itself is not written to or read from JSON.
 */
package com.solralor.dailyfeed.api.entity;

import com.solralor.dailyfeed.api.common.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed extends CategoryItem {

    private static final String JSON_URL = "url";
    private static final String JSON_ICON_URL = "iconUrl";
    private static final String JSON_ARTICLES = "articles";         
    
	private String url;
	private String iconUrl;	
	private FeedMetadata metadata;
	private List<Article> articles;
	
	/**
	 * Leaves iconUrl and metadata null; articles start as an empty list and lastUpdate is set to
	 * now.
	 */
	public Feed(String feedId, String feedName, String feedUrl, int unreadCount){
		setId(feedId);
		setName(feedName);
		setUnreadCount(unreadCount);
		setUrl(feedUrl);
		setArticles(new ArrayList<Article>());
		updateLastUpdateToNow();
	}
	/**
	 * articles stays null unless the JSON has an articles key, which toJson omits when
	 * includeArticles is false or the list is empty.
	 */
	public Feed(JSONObject json) throws JSONException{
		parseJson(json);
	}	
	
	/**
	 * Returns the metadata's icon when metadata exists and has one, and otherwise the stored
	 * field.
	 */
	public String getIconUrl() {
		return ((this.metadata != null && this.metadata.getIconUrl() != null)?
				this.metadata.getIconUrl() : this.iconUrl);
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}	
	
	public List<Article> getArticles() {
		return articles;
	}
	public void setArticles(List<Article> articles) {
		this.articles = articles;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	public FeedMetadata getMetadata() {
		return metadata;
	}
	public void setMetadata(FeedMetadata metadata) {
		this.metadata = metadata;
	}
	
	@Override
	public CategoryItem.Type getType(){
		return CategoryItem.Type.Feed;
	}
	
	@Override
	public void parseJson(JSONObject json) throws JSONException{
		super.parseJson(json);
		
		if(JsonHelper.hasKey(json, JSON_URL)){
			this.setUrl(JsonHelper.parseString(json, JSON_URL));
		}
		if(JsonHelper.hasKey(json, JSON_ICON_URL)){
			this.setIconUrl(JsonHelper.parseString(json, JSON_ICON_URL));
		}
		if(JsonHelper.hasKey(json, JSON_ARTICLES)){
			JSONArray jsonItems = json.getJSONArray(JSON_ARTICLES);
			this.setArticles(new ArrayList<Article>());
			for(int i = 0; i < jsonItems.length(); i++){
				// Each element must be an object; a bad one throws JSONException after the earlier
				// articles have already been added to the new list.
				this.getArticles().add(new Article(jsonItems.getJSONObject(i)));
			}
		}
	}	
	public JSONObject toJson(boolean includeArticles) throws JSONException{
		JSONObject json = new JSONObject();
		
		super.toJson(json);
		if(this.getUrl() != null)
			json.put(JSON_URL, this.getUrl());		
		// Writes getIconUrl rather than the field, so a metadata icon is saved under iconUrl and
		// becomes the plain field when read back.
		if(this.getIconUrl() != null)
			json.put(JSON_ICON_URL, this.getIconUrl());
		
		if(includeArticles){
			if(this.getArticles() != null && this.getArticles().size() > 0){
				JSONArray jsonArticles = new JSONArray();
				for(int i = 0; i < this.getArticles().size(); i++)				
					jsonArticles.put(this.getArticles().get(i).toJson());
				json.put(JSON_ARTICLES, jsonArticles);
			}
		}
		
		return json;
	}
	
	public static JSONArray toJsonArray(List<Feed> entities, boolean includeArticles) throws JSONException{
		JSONArray json = new JSONArray();
		for(int i = 0; i < entities.size(); i++)
		{
			json.put(entities.get(i).toJson(includeArticles));
		}
		
		return json;
	}
	public static List<Feed> fromJsonArray(JSONArray json) throws JSONException{
		List<Feed> list = new ArrayList<Feed>();
		for(int i = 0; i < json.length(); i++)
		{
			list.add(new Feed(json.getJSONObject(i)));
		}
		
		return list;
	}
}
