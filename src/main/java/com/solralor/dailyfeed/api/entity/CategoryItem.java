/*
 * Serves as the base type for the nodes of the category tree, holding id, name, parent ids, unread
 * count, timestamps and a continuation value. Subclasses report their kind through getType. Their
 * own parseJson and toJson call these base versions first to handle the shared keys. toJson writes
 * into a JSONObject the caller supplies, while parseJson fills only the fields whose keys are
 * present. Neither method writes or reads the continuation value.
 */
package com.solralor.dailyfeed.api.entity;

import com.solralor.dailyfeed.api.common.JsonHelper;
import com.solralor.dailyfeed.api.common.StringHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CategoryItem {
    /**
     * Protected so that Category can read a child's type key when choosing which subclass to
     * build.
     */
    protected static final String JSON_TYPE = "type";    
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_PARENT_IDS = "parents";
    private static final String JSON_NEWEST_ITEM_TIMESTAMP = "timestamp";
    private static final String JSON_UNREAD_COUNT = "unreadCount";
    private static final String JSON_LAST_UPDATE = "lastUpdate";
    
	protected String id;
	protected String name;
	protected List<String> parentIds;
	protected long newestItemTimeStamp;
	protected int unreadCount;
	protected String continuation;	
	protected long lastUpdate;	
	
	/**
	 * Every subclass constructor runs this first, so parentIds starts as an empty list that
	 * addParentId can append to.
	 */
	public CategoryItem(){
		setParentIds(new ArrayList<String>());
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	/**
	 * Has no lower bound: decrementing at 0 gives -1.
	 */
	public void decrementUnreadCount(){
		this.unreadCount--;
	}
	public void incrementUnreadCount(){
		this.unreadCount++;
	}
	
	public String getContinuation() {
		return continuation;
	}
	public void setContinuation(String continuation) {
		this.continuation = continuation;
	}
	
	public List<String> getParentIds() {
		return parentIds;
	}
	public void setParentIds(List<String> parentIds) {
		this.parentIds = parentIds;
	}	

	public long getNewestItemTimeStamp() {
		return newestItemTimeStamp;
	}
	public void setNewestItemTimeStamp(long newestItemTimeStamp) {
		this.newestItemTimeStamp = newestItemTimeStamp;
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	/**
	 * Stores milliseconds since the epoch, taken from the system clock.
	 */
	public void updateLastUpdateToNow(){
		this.setLastUpdate(new Date().getTime());
	}

	/**
	 * Ignores empty parent ids but does not check for duplicates, so the same id can be added
	 * twice.
	 */
	public void addParentId(String parentId){
		if(StringHelper.isEmpty(parentId))
			return;
		parentIds.add(parentId);
	}
	/**
	 * List.remove(Object) drops only the first equal entry.
	 */
	public void removeParentId(String parentId){
		if(StringHelper.isEmpty(parentId))
			return;
		parentIds.remove(parentId);
	}
	
	public abstract Type getType();
		
	public void toJson(JSONObject json) throws JSONException{
		if(this.getId() != null)
			json.put(JSON_ID, this.getId());
		if(this.getName() != null)
			json.put(JSON_NAME, this.getName());
		
		// Writes the enum name, for example Feed, which is what Category.parseJson passes to
		// Type.valueOf.
		json.put(JSON_TYPE, this.getType().toString());
		json.put(JSON_UNREAD_COUNT, this.getUnreadCount());		
		json.put(JSON_NEWEST_ITEM_TIMESTAMP, this.getNewestItemTimeStamp());
		json.put(JSON_LAST_UPDATE, this.getLastUpdate());
		
		// An empty or null list writes no parents key. Parsing such JSON keeps the empty list that
		// the constructor made.
		if(this.getParentIds() != null && this.getParentIds().size() > 0){
			JSONArray jsonParentIds = new JSONArray();
			for(int i = 0; i < this.getParentIds().size(); i++)				
				jsonParentIds.put(this.getParentIds().get(i));
			json.put(JSON_PARENT_IDS, jsonParentIds);
		}		
	}
	public void parseJson(JSONObject json) throws JSONException{		
		if(JsonHelper.hasKey(json, JSON_ID)){
			this.setId(JsonHelper.parseString(json, JSON_ID));
		}
		if(JsonHelper.hasKey(json, JSON_NAME)){
			this.setName(JsonHelper.parseString(json, JSON_NAME));
		}		
		if(JsonHelper.hasKey(json, JSON_UNREAD_COUNT)){
			this.setUnreadCount(JsonHelper.parseInt(json, JSON_UNREAD_COUNT));
		}
		if(JsonHelper.hasKey(json, JSON_NEWEST_ITEM_TIMESTAMP)){
			this.setNewestItemTimeStamp(JsonHelper.parseLong(json, JSON_NEWEST_ITEM_TIMESTAMP));
		}
		if(JsonHelper.hasKey(json, JSON_LAST_UPDATE)){
			this.setLastUpdate(JsonHelper.parseLong(json, JSON_LAST_UPDATE));
		}
		if(JsonHelper.hasKey(json, JSON_PARENT_IDS)){
			JSONArray jsonParentIds = json.getJSONArray(JSON_PARENT_IDS);
			// Replaces the list rather than appending to it, and routes each entry through
			// addParentId so that empty strings are dropped.
			this.setParentIds(new ArrayList<String>());
			for(int i = 0; i < jsonParentIds.length(); i++)
				this.addParentId(jsonParentIds.getString(i));			
		}
	}	
	
	/**
	 * The constant names are stored in JSON, so renaming one stops older data from parsing.
	 */
	public enum Type{
		Category,
		Feed
	}
}
