/*
 * Holds one list row: title, info, type, left and right drawables given by resource id or URL, and
 * a list of sub-ids.
 */
package com.cyvinix.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class ItemOfMy {
	public int mPosition;
	public String mTitle;
	public String mInfo;
	public int mType, mResId;


	public int m_leftdraw_res;
    public int m_rightdraw_res;
    public String m_leftdraw_url;
    public String m_rightdraw_url;
	/**
	 * The left drawing flag starts true and the right one false.
	 */
	public  boolean b_Drawleft =true;
	public boolean b_Drawright=false;
	public int mScreenWidth,mScreenHeight;

    public List<Integer> mSub_ids;

	/**
	 * Screen sizes start at 0 until callers set them.
	 */
	public ItemOfMy(int pos) {
		mSub_ids=new ArrayList<Integer>();
		mPosition = pos;
		mScreenWidth=0;
		mScreenHeight=0;
	}
}
