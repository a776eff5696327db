/*
 * Describes one row of a multi-type settings list: a row type code, key and value text, up to four
 * optional icons, optional image URLs and a height. The constructors differ only in how much they
 * fill, and each starts with height -1 and radius 0.
 */
package com.cyvinix.fitness.data;

import android.graphics.drawable.Drawable;

public class ItemOfMultiSetting {
	/**
	 * Row type codes run from 0 to 3; TYPE_COUNT holds how many there are, 4.
	 */
	public static final int  TYPE_NULL = 0;
	public static final int  TYPE_BIG_TITLE = 1;
	public static final int  TYPE_NORMAL = 2;
	public static final int  TYPE_SINGLE = 3;
	public static final int TYPE_COUNT=4;
	
	/**
	 * Holds one of the TYPE_ codes; the no-argument constructor sets TYPE_NULL.
	 */
	public int mType;
	public String mKey;
	public String mValue;
	public Drawable mLKeyIcon;
	public Drawable mRKeyIcon;
	public Drawable mLValueIcon;
	public Drawable mRValueIcon;
	public int mHeight;
	public int mResId;
	public String mLKeyImageUrl;
	public String mLValueImageUrl;
	public int mRadius;
	
	public ItemOfMultiSetting() {
		mType = TYPE_NULL;
		mKey = null;
		mValue = null;
		mLKeyIcon = null;
		mRKeyIcon = null;
		mLValueIcon = null;
		mRValueIcon = null;
		mHeight = -1;
		mLKeyImageUrl = null;
		mLValueImageUrl = null;
		mRadius = 0;
	}

	public ItemOfMultiSetting(int type, String key, String value) {
		mType = type;
		mKey = key;
		mValue = value;
		mLKeyIcon = null;
		mRKeyIcon = null;
		mLValueIcon = null;
		mRValueIcon = null;
		mHeight = -1;
		mLKeyImageUrl = null;
		mLValueImageUrl = null;
		mRadius = 0;
	}

	/**
	 * Icons are stored as passed, and the image URLs stay null until the setters run.
	 */
	public ItemOfMultiSetting(int type, String key, String value,
			Drawable left_key_icon, Drawable right_key_icon,
			Drawable left_value_icon, Drawable right_value_icon) {
		mType = type;
		mKey = key;
		mValue = value;
		mLKeyIcon = left_key_icon;
		mRKeyIcon = right_key_icon;
		mLValueIcon = left_value_icon;
		mRValueIcon = right_value_icon;
		mHeight = -1;
		mLKeyImageUrl = null;
		mLValueImageUrl = null;
		mRadius = 0;
	}

	/**
	 * The key and value image setters share mRadius, so whichever runs last decides it.
	 */
	public void setKeyLeftImageUrl(String url, int radio){
		mLKeyImageUrl = url;
		mRadius =radio;
	}
	
	public void setValueLeftImageUrl(String url, int radio){
		mLValueImageUrl = url;
		mRadius =radio;
	}
	
	/**
	 * Replaces the -1 that every constructor leaves.
	 */
	public void setItemHeight(int height) {
		mHeight = height;
	}
}
