/*
 * Plain holder for one course-list child row: a position fixed at construction and public fields
 * that callers fill directly.
 */
package com.cyvinix.fitness.data;

public class ChilditemOfCourselist {
	public int mPosition;
	public int courseId;
	public int memberId;
	public int mDrawable_Id;
	public String mPhotoUrl;
	public String mName;
	public int mTotalCourse;
	public int mRestCourse;

	public ChilditemOfCourselist(int pos) {
		mPosition = pos;
	}
}
