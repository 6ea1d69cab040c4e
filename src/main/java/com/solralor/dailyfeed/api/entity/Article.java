/*
 * Holds the data of one feed article and converts it to and from JSON. parseJson copies onto the
 * fields only the keys present in a JSONObject, and toJson writes them back under the same keys.
 * It leaves out null strings but always writes the booleans and longs. The static toJsonArray and
 * fromJsonArray apply those two methods element by element, keeping list order. The JSON
 * constructor does nothing else, so any key missing from its input leaves that field at the Java
 * default: null, false or 0.
 */
package com.solralor.dailyfeed.api.entity;

import com.solralor.dailyfeed.api.common.JsonHelper;
import com.solralor.dailyfeed.api.common.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {
    /**
     * Each key is used by both parseJson and toJson, so renaming one changes the stored format,
     * and older JSON would no longer fill that field.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_TITLE = "title";
    private static final String JSON_CONTENT = "content";
    private static final String JSON_IS_RTL = "is_rtl";
    private static final String JSON_ENCLOSURE = "enclosure";
    private static final String JSON_AUTHOR = "author";
    private static final String JSON_DATE = "date";
    private static final String JSON_URI = "uri";
    private static final String JSON_BASE_URL = "baseUrl";
    private static final String JSON_READ = "read";
    private static final String JSON_STARRED = "starred";
    private static final String JSON_IS_FORMATTED = "formatted";
    private static final String JSON_PARENT_ID = "parent";
    private static final String JSON_PARENT_NAME = "pName";                
    private static final String JSON_TIMESTAMP = "timestamp";
	
	private String id;
	private String title;
	private String content;
	private boolean isRtl;
	private String enclosure;
	private String author;
	private long date;
	private long timestamp;
	private String uri;
	private String baseUrl;
	private boolean read;
	private boolean starred;
	private boolean isFormatted;
	private String parentId;
	private String parentName;
	
	/**
	 * Sets every field except the formatted flag, which stays false until setFormatted or
	 * parseJson changes it.
	 */
	public Article(String id, String title, String content, boolean isRtl, String enclosure, 
			String author, long date, long timestamp, String uri, String baseUrl, boolean read, boolean starred, String parentId, String parentName){
		
		setId(id);
		setTitle(title);
		setContent(content);
		setRtl(isRtl);
		setEnclosure(enclosure);
		// An author that StringHelper.isEmpty rejects is stored as null, so toJson then omits the
		// author key. parseJson has no such step and keeps whatever JsonHelper.parseString
		// returns.
		setAuthor((StringHelper.isEmpty(author)? null : author));
		setDate(date);
		setTimestamp(timestamp);
		setUri(uri);
		setBaseUrl(baseUrl);
		setRead(read);
		setStarred(starred);
		setParentId(parentId);
		setParentName(parentName);
	}
	
	public Article(JSONObject articleJson) throws JSONException{
		parseJson(articleJson);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public boolean isRtl() {
		return isRtl;
	}
	public void setRtl(boolean isRtl) {
		this.isRtl = isRtl;
	}
	
	public String getEnclosure() {
		return enclosure;
	}
	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}
	
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isStarred() {
		return starred;
	}
	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public boolean isFormatted() {
		return isFormatted;
	}
	public void setFormatted(boolean isFormatted) {
		this.isFormatted = isFormatted;
	}
	
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public String getParentName() {
		return parentName;
	}
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Overwrites only the fields whose keys are present. Calling it on an existing article merges
	 * the JSON into it and leaves absent fields as they were.
	 */
	public void parseJson(JSONObject articleJson) throws JSONException{
		if(JsonHelper.hasKey(articleJson, JSON_ID)){
			this.setId(JsonHelper.parseString(articleJson, JSON_ID));
		}
		if(JsonHelper.hasKey(articleJson, JSON_TITLE)){
			this.setTitle(JsonHelper.parseString(articleJson, JSON_TITLE));
		}
		if(JsonHelper.hasKey(articleJson, JSON_CONTENT)){
			this.setContent(JsonHelper.parseString(articleJson, JSON_CONTENT));
		}
		if(JsonHelper.hasKey(articleJson, JSON_IS_RTL)){
			this.setRtl(JsonHelper.parseBoolean(articleJson, JSON_IS_RTL));
		}
		if(JsonHelper.hasKey(articleJson, JSON_ENCLOSURE)){
			this.setEnclosure(JsonHelper.parseString(articleJson, JSON_ENCLOSURE));
		}
		if(JsonHelper.hasKey(articleJson, JSON_AUTHOR)){
			this.setAuthor(JsonHelper.parseString(articleJson, JSON_AUTHOR));
		}
		// date and timestamp are separate longs, each read as given; nothing here relates or
		// converts one to the other.
		if(JsonHelper.hasKey(articleJson, JSON_DATE)){
			this.setDate(JsonHelper.parseLong(articleJson, JSON_DATE));
		}
		if(JsonHelper.hasKey(articleJson, JSON_TIMESTAMP)){
			this.setTimestamp(JsonHelper.parseLong(articleJson, JSON_TIMESTAMP));
		}
		if(JsonHelper.hasKey(articleJson, JSON_URI)){
			this.setUri(JsonHelper.parseString(articleJson, JSON_URI));
		}
		if(JsonHelper.hasKey(articleJson, JSON_BASE_URL)){
			this.setBaseUrl(JsonHelper.parseString(articleJson, JSON_BASE_URL));
		}
		if(JsonHelper.hasKey(articleJson, JSON_READ)){
			this.setRead(JsonHelper.parseBoolean(articleJson, JSON_READ));
		}
		if(JsonHelper.hasKey(articleJson, JSON_STARRED)){
			this.setStarred(JsonHelper.parseBoolean(articleJson, JSON_STARRED));
		}
		if(JsonHelper.hasKey(articleJson, JSON_IS_FORMATTED)){
			this.setFormatted(JsonHelper.parseBoolean(articleJson, JSON_IS_FORMATTED));
		}
		if(JsonHelper.hasKey(articleJson, JSON_PARENT_ID)){
			this.setParentId(JsonHelper.parseString(articleJson, JSON_PARENT_ID));
		}
		if(JsonHelper.hasKey(articleJson, JSON_PARENT_NAME)){
			this.setParentName(JsonHelper.parseString(articleJson, JSON_PARENT_NAME));
		}
	}
	/**
	 * Null string fields are skipped, so parsing the result leaves them null again. The booleans,
	 * date and timestamp are always written, so zero and false values are stored explicitly. For
	 * example, an article with a null author and read false yields JSON with no author key but
	 * with read set to false.
	 */
	public JSONObject toJson() throws JSONException{
		JSONObject json = new JSONObject();
		
		if(this.getId() != null)
			json.put(JSON_ID, this.getId());
		if(this.getTitle() != null)
			json.put(JSON_TITLE, this.getTitle());
		if(this.getContent() != null)
			json.put(JSON_CONTENT, this.getContent());
		json.put(JSON_IS_RTL, this.isRtl());
		if(this.getEnclosure() != null)
			json.put(JSON_ENCLOSURE, this.getEnclosure());
		if(this.getAuthor() != null)
			json.put(JSON_AUTHOR, this.getAuthor());
		json.put(JSON_DATE, this.getDate());
		json.put(JSON_TIMESTAMP, this.getTimestamp());
		if(this.getUri() != null)
			json.put(JSON_URI, this.getUri());
		if(this.getBaseUrl() != null)
			json.put(JSON_BASE_URL, this.getBaseUrl());
		json.put(JSON_READ, this.isRead());
		json.put(JSON_STARRED, this.isStarred());
		json.put(JSON_IS_FORMATTED, this.isFormatted());
		if(this.getParentId() != null)
			json.put(JSON_PARENT_ID, this.getParentId());
		if(this.getParentName() != null)
			json.put(JSON_PARENT_NAME, this.getParentName());
		
		return json;		
	}
	
	/**
	 * Serializes in list order. An empty list gives an empty array, and a null list throws
	 * NullPointerException at entities.size().
	 */
	public static JSONArray toJsonArray(List<Article> entities) throws JSONException{
		JSONArray json = new JSONArray();
		for(int i = 0; i < entities.size(); i++)
		{
			json.put(entities.get(i).toJson());
		}
		
		return json;
	}
	/**
	 * Builds one Article per element through the JSON constructor. An element that is not an
	 * object makes getJSONObject throw JSONException, so a partly bad array returns no list at
	 * all.
	 */
	public static List<Article> fromJsonArray(JSONArray json) throws JSONException{
		List<Article> list = new ArrayList<Article>();
		for(int i = 0; i < json.length(); i++)
		{
			list.add(new Article(json.getJSONObject(i)));
		}
		
		return list;
	}

}
