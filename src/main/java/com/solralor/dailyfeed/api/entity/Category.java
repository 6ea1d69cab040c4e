/*
 * Forms a tree node whose items list holds nested Category and Feed objects, both CategoryItem
 * subclasses. parseJson first reads the shared fields through CategoryItem. It then rebuilds the
 * children by reading each child's type key and recursing into the matching constructor.
 * toJson(includeArticles) mirrors this and passes the flag down to every level. Colors come from
 * ColorHelper unless one is given or parsed.
 */
package com.solralor.dailyfeed.api.entity;

import com.solralor.dailyfeed.api.common.ColorHelper;
import com.solralor.dailyfeed.api.common.JsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends CategoryItem {
    private static final String JSON_COLOR = "color";        
    private static final String JSON_ITEMS = "items";
	
	
	private int color;	
	private List<CategoryItem> items;
	
	/**
	 * Starts with an empty, mutable child list and stamps lastUpdate with the current time, so
	 * addItem works at once.
	 */
	public Category(String categoryId, String categoryName, int unreadCount, int color){
		this.setId(categoryId);
		this.setName(categoryName);
		this.setUnreadCount(unreadCount);
		this.setColor(color);
		this.setItems(new ArrayList<CategoryItem>());
		this.updateLastUpdateToNow();
	}
	public Category(String categoryId, String categoryName, int unreadCount){
		this(categoryId, categoryName, unreadCount, ColorHelper.generateColor(categoryName));
	}	
	public Category(String categoryId){
		this(categoryId, null, 0, ColorHelper.generateColor(""));
	}
	/**
	 * Items stay null when the JSON has no items key. toJson omits that key for an empty list, so
	 * an empty category read back from its own JSON has null items, and addItem on it would throw
	 * NullPointerException.
	 */
	public Category(JSONObject json) throws JSONException{
		parseJson(json);
	}	
	
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}	
	
	public List<CategoryItem> getItems() {
		return items;
	}
	public void setItems(List<CategoryItem> items) {
		this.items = items;
	}	
	public void addItem(CategoryItem item){
		this.getItems().add(item);
	}
	/**
	 * Recomputes the color from the current name, so call it after setName when the color should
	 * follow the name.
	 */
	public void refreshColor(){
		this.setColor(ColorHelper.generateColor(this.name));
	}
		
	@Override
	public CategoryItem.Type getType(){
		return CategoryItem.Type.Category;
	}	
	
	@Override
	public void parseJson(JSONObject json) throws JSONException{
		super.parseJson(json);
		
		if(JsonHelper.hasKey(json, JSON_COLOR)){
			this.setColor(JsonHelper.parseInt(json, JSON_COLOR));
		}		
		if(JsonHelper.hasKey(json, JSON_ITEMS)){
			JSONArray jsonItems = json.getJSONArray(JSON_ITEMS);
			this.setItems(new ArrayList<CategoryItem>());
			for(int i = 0; i < jsonItems.length(); i++){
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				// Type.valueOf needs the exact enum name that CategoryItem.toJson writes. An
				// unknown name throws IllegalArgumentException and stops the whole parse rather
				// than skipping the child.
				CategoryItem.Type type = CategoryItem.Type.valueOf(JsonHelper.parseString(jsonItem, CategoryItem.JSON_TYPE));
				switch(type){
					case Category:
						this.getItems().add(new Category(jsonItem));
						break;
					case Feed:
						this.getItems().add(new Feed(jsonItem));
						break;
				}
			}
		}
	}
	/**
	 * Builds a fresh object and lets super.toJson add the shared keys before color and items are
	 * added.
	 */
	public JSONObject toJson(boolean includeArticles) throws JSONException{
		JSONObject json = new JSONObject();
		
		super.toJson(json);
		json.put(JSON_COLOR, this.getColor());
		
		if(this.getItems() != null && this.getItems().size() > 0){
			JSONArray jsonItems = new JSONArray();
			
			JSONObject jsonItem = null;
			for(int i = 0; i < this.getItems().size(); i++){
				switch(this.getItems().get(i).getType()){
					case Category:
						jsonItem = ((Category)this.getItems().get(i)).toJson(includeArticles);
						break;
					case Feed:
						jsonItem = ((Feed)this.getItems().get(i)).toJson(includeArticles);
						break;					
				}
				jsonItems.put(jsonItem);
			}
			json.put(JSON_ITEMS, jsonItems);
		}
		
		return json;
	}	
	
	public static JSONArray toJsonArray(List<Category> entities, boolean includeArticles) throws JSONException{
		JSONArray json = new JSONArray();
		for(int i = 0; i < entities.size(); i++)
		{
			json.put(entities.get(i).toJson(includeArticles));
		}
		
		return json;
	}
	public static List<Category> fromJsonArray(JSONArray json) throws JSONException{
		List<Category> list = new ArrayList<Category>();
		for(int i = 0; i < json.length(); i++)
		{
			list.add(new Category(json.getJSONObject(i)));
		}
		
		return list;
	}	
	/**
	 * Removes the first child whose id equals the given id, ignoring case; no match leaves the
	 * list unchanged. Each child checked before a match must have a non-null id, since
	 * equalsIgnoreCase is called on it.
	 */
	public void removeChildById(String id) {
		CategoryItem foundItem = null;
		for (CategoryItem item : this.getItems()) {
		    if (item.getId().equalsIgnoreCase(id)) {
		    	foundItem = item;
		        break;
		    }
		}
		if(foundItem != null)
		{
			getItems().remove(foundItem);
		}		
	}			
}
