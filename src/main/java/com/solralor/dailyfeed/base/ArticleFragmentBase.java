/*
 * Holds the position, name, category id and color that an article page is set up with. It carries
 * them through the saved-instance Bundle so a recreated fragment gets them back. Bus registration
 * comes from FragmentBase, and subclasses supply the unread count.
 */
package com.solralor.dailyfeed.base;

import android.os.Bundle;
import android.view.View;

public abstract class ArticleFragmentBase extends FragmentBase
{
	private static final String POSITION = "position";
	private static final String NAME = "name";
	private static final String CATEGORY_ID = "category_id";
	private static final String COLOR = "color";

	private int mPosition;
	private String mName;
	private String mCategoryId;
	private int mColor;
	
	/**
	 * Count of unread articles for this page, supplied by each subclass.
	 */
	public abstract int getUnreadCount();

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(POSITION, mPosition);
		outState.putString(NAME, mName);
		outState.putString(CATEGORY_ID, mCategoryId);
		outState.putInt(COLOR, mColor);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restored before super.onCreate so the values are in place for every later lifecycle
		// step. On first creation the values set through the setters stay as they are.
		if (savedInstanceState != null)
		{
			mPosition = savedInstanceState.getInt(POSITION);
			mName = savedInstanceState.getString(NAME);
			mCategoryId = savedInstanceState.getString(CATEGORY_ID);
			mColor = savedInstanceState.getInt(COLOR);
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Allows retrieving the position this fragment is assigned to show
		view.setId(mPosition);
	}

	/**
	 * Must be set before the view is created, because onViewCreated copies it into the root view
	 * id.
	 */
	public void setPosition(int position)
	{
		mPosition = position;
	}

	public int getPosition()
	{
		return mPosition;
	}

	protected void setName(String name)
	{
		mName = name;
	}
	
	public String getName()
	{
		return mName;
	}

	public void setCategoryId(String id)
	{
		mCategoryId = id;
	}

	public String getCategoryId()
	{
		return mCategoryId;
	}

	protected void setColor(int color)
	{
		mColor = color;
	}
	
	public int getColor()
	{
		return mColor;
	}
}
