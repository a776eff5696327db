/*
 * Row holder with a fixed position and course counts set directly.
 */
package com.cyvinix.fitness.data;

public class ItemOfCourselist {
	public int mPosition, mRestCourse, mTotalCourse;
	public String mName;

	public ItemOfCourselist(int pos) {
		mPosition = pos;
	}
}
