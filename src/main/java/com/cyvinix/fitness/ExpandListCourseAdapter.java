/*
 * Adapts two parallel lists into an expandable list in which each group row is a course showing
 * its name and a remaining/total count, and each child row is a member with an avatar, a name, a
 * count and an appointment button. The adapter keeps the caller's list objects, not copies, so the
 * owner refills them and calls notifyDataSetChanged. Entry i of the child list must belong to
 * group i. Tapping a child's appointment button opens the appointment editor for that member and
 * course.
 */
package com.cyvinix.fitness;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvinix.fitness.data.ChilditemOfCourselist;
import com.cyvinix.fitness.data.ItemOfCourselist;
import com.cyvinix.fitness.util.IonImageHelper;

import java.util.List;

public class ExpandListCourseAdapter extends CustomBaseExpandableListAdapter{
	
	private List<ItemOfCourselist> mGrouplist;
	private List<List<ChilditemOfCourselist>> mChildList;
	private BaseActivity mBaseActivity;
	private IonImageHelper mIonImageHelper;
	
	public ExpandListCourseAdapter(BaseActivity ba,List<ItemOfCourselist> grouplist,List<List<ChilditemOfCourselist>> childList,IonImageHelper iih)
	{
		super(ba);
		mBaseActivity = ba;
		mGrouplist = grouplist;
		mChildList = childList;
		mIonImageHelper = iih;
	}
	@Override
	public int getGroupCount() {
		return mGrouplist.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
			// Assumes mChildList has an entry for every group position; a shorter child list
			// throws IndexOutOfBoundsException here.
			return mChildList.get(groupPosition).size();
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGrouplist.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the positions themselves.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups; for example, the first child of every group has id 0.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int itemLayoutRes(int position) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent, CustomBaseExpandableListAdapter.ViewHolder holder) {
		ImageView imgView = holder.obtainView(convertView, R.id.group_expand_tag);
		TextView textView_courseName = holder.obtainView(convertView, R.id.group_course_name);
		TextView textView_courseNum = holder.obtainView(convertView, R.id.group_course_number);

		// The arrow icon is chosen on each bind from the current expand state, so a recycled view
		// never keeps a stale arrow.
		if(isExpanded)
			imgView.setImageResource(R.drawable.expand);
		else
			imgView.setImageResource(R.drawable.unexpand);
		
		textView_courseName.setText(mGrouplist.get(groupPosition).mName);
		// For example, mRestCourse 3 and mTotalCourse 10 show as "3/10".
		String number = mGrouplist.get(groupPosition).mRestCourse+"/"+mGrouplist.get(groupPosition).mTotalCourse;
		textView_courseNum.setText(number);
		
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent, CustomBaseExpandableListAdapter.ViewHolder holder) {
		ImageView imgView = holder.obtainView(convertView, R.id.child_image_student);
		TextView stu_name = holder.obtainView(convertView, R.id.child_text_detail_name);
		TextView courseNum = holder.obtainView(convertView, R.id.child_text_detail_coursenum);
		
		ImageView imageView_appointment = holder.obtainView(convertView, R.id.child_image_appointment);
		
		final int gPosition = groupPosition;
		final int cPosition = childPosition;
		
		// The listener is set again on every bind, so a recycled row always opens the member it
		// currently shows.
		imageView_appointment.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Class<?> cls =  CoachEditAppointmentActivity.class;
				Intent intent = new Intent(mBaseActivity,cls);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// The member and course ids are read from the lists when the button is
					// clicked, not when the row is bound, so they come from whatever the lists
					// hold at that moment.
					intent.putExtra(CoachEditAppointmentActivity.MEMBER_ID, 	mChildList.get(gPosition).get(cPosition).memberId);
					intent.putExtra(CoachEditAppointmentActivity.COURSE_ID	, 	mChildList.get(gPosition).get(cPosition).courseId);

				mBaseActivity.startActivity(intent);
				
			}
			
		});
				
		int mDrawable_Id = mChildList.get(groupPosition).get(childPosition).mDrawable_Id;
		String photoUrl = mChildList.get(groupPosition).get(childPosition).mPhotoUrl;
		// A non-empty photo URL loads a network image at the activity's default round-image
		// diameter; a null or empty URL falls back to the local drawable id.
		if(photoUrl != null && photoUrl.length() > 0)
		mIonImageHelper.drawNetImageview(photoUrl,imgView,mBaseActivity.getDefaultSubRoundImageDiameter(),true);
		else
		imgView.setImageResource(mDrawable_Id);
		stu_name.setText(mChildList.get(groupPosition).get(childPosition).mName);
		courseNum.setText(mChildList.get(groupPosition).get(childPosition).mRestCourse+"/"+mChildList.get(groupPosition).get(childPosition).mTotalCourse);
		// The appointment icon is reset on every bind.
		imageView_appointment.setImageResource(R.drawable.order_nomal);
		return convertView;
	}



}
