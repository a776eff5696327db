/*
 * Display fields for one appointment list row; only the position is set at construction.
 */
package com.cyvinix.fitness.data;

public class ItemOfApopointment {

	public int mPosition;
	public int mRadius;
	public String mPhotoUrl;
	public int mHeadPhoto;

	public String mTime;
	// 人信息
	public String mPersonalInfo;

	public int mResId;

	public ItemOfApopointment(int pos) {
		mPosition = pos;
	}
}
