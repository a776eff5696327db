/*
 * Lists a coach's courses, each expanding to its members, using data fetched over HTTP. Every
 * refresh trigger (create, resume, unhide, becoming visible) calls downLoadCourseMemberData, which
 * sends one request unless one is already in flight. On success, the JSON is saved and reloaded
 * through CourseAndMemberslistManager. resetItemsData then rebuilds the group and child lists in
 * place, in the same list objects the adapter holds, and the adapter is notified. Errors only
 * clear the in-flight flag, so the lists keep their previous contents.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.ChilditemOfCourselist;
import com.cyvinix.fitness.data.CourseAndMemberslistManager;
import com.cyvinix.fitness.data.ItemOfCourselist;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

import java.util.ArrayList;
import java.util.List;

public class FragmentCourse extends Fragment implements MainActivity.HttpResultHandle{

	private List<ItemOfCourselist> mGrouplist;	
	private List<List<ChilditemOfCourselist>> mChildList;
	private ExpandListCourseAdapter mExpandAdapter;
	private ExpandableListView mExpandListview;	
	private MainActivity mMainActivity;
	private TitleBar mTitleBar;
	private CourseAndMemberslistManager mDataManager = null;
	private Context mAppContext = null;
	/**
	 * Guards against overlapping requests, since several lifecycle callbacks can trigger a refresh
	 * close together.
	 */
	private boolean isDownloading = false;
	
	@Override
	public void onStart() {
		super.onStart();

	}
	
	 @Override
		public void onResume() {
			super.onResume();
			refreshList();
	 }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) this.getActivity();
		mTitleBar = mMainActivity.getTitleBar();
		mAppContext = mMainActivity.getApplicationContext();
		mDataManager = CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
		mGrouplist = new ArrayList<ItemOfCourselist>();
		mChildList = new ArrayList<List<ChilditemOfCourselist>>();
		// The download starts in onCreate, before the view exists; the null check in
		// onHttpResultOk covers a reply that arrives before onCreateView.
		initList();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// The adapter wraps the fragment's own list objects, so changes made by resetItemsData
		// appear after notifyDataSetChanged.
		mExpandAdapter = new ExpandListCourseAdapter(mMainActivity, mGrouplist, mChildList,mMainActivity.getActivityIonImageHelper());
		View view = inflater.inflate(R.layout.fragment_course, null);
		mExpandListview = (ExpandableListView)view.findViewById(R.id.expand_listview);
		mExpandListview.setAdapter(mExpandAdapter);
		// Removes the built-in group indicator, because the adapter draws its own expand and
		// collapse icon.
		mExpandListview.setGroupIndicator(null);
		mExpandListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				// Returning false leaves child clicks unhandled here; the row's appointment button
				// has its own listener in the adapter.
				return false;
			}
			
		});
		return view;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mTitleBar.setTitle(R.string.title_course);
		mTitleBar.hideCustomAction();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
		// Becoming visible again through show or hide triggers a new download.
		if(hidden == false)
		{
			FragmentCourse.this.refreshList();
		}
	}
		
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(isVisibleToUser)
			refreshList();
		
	}
	
	private void resetItemsData()
	{
		List<CourseAndMemberslistManager.CourseAndMemberslist.CourseAndMembers> courseMemberList = 	mDataManager.getCourseAndMemberslist();
		
		// The lists are cleared in place rather than replaced, because the adapter keeps
		// references to these exact objects.
		mGrouplist.clear();
		mChildList.clear();
		
		// The loop count comes from getCourseCount while items are read from courseMemberList, so
		// both must agree or get(i) throws.
		for(int i = 0; i < mDataManager.getCourseCount(); i++)
		{
			final ItemOfCourselist cItem = new ItemOfCourselist(i);
			CourseAndMemberslistManager.CourseAndMemberslist.CourseAndMembers course = courseMemberList.get(i);
			cItem.mName 		= course.type;
			// The group count is the course total from the manager's helpers, while each child
			// shows the member's own number and courseCount.
			cItem.mRestCourse 	= CourseAndMemberslistManager.getTotalLeftCount(course);
			cItem.mTotalCourse 	= CourseAndMemberslistManager.getTotalCount(course);
			mGrouplist.add(cItem);
			List<ChilditemOfCourselist> temp= new ArrayList<ChilditemOfCourselist>();
			for(int j = 0; j <course.members.size(); j++)
			{
				ChilditemOfCourselist nItem = new ChilditemOfCourselist(j);
				CourseAndMemberslistManager.CourseAndMemberslist.CourseAndMembers.Member student = course.members.get(j);
				nItem.mName 		= student.name;
				nItem.mRestCourse 	= student.number;
				nItem.mTotalCourse 	= student.courseCount;
				nItem.mDrawable_Id  =R.drawable.empty_avatar;
				// The course and member ids are copied onto each child so that the adapter's
				// appointment button can pass them to the editor.
				nItem.courseId		= course.courseId;
				nItem.memberId		= student.id;
				nItem.mPhotoUrl     = student.headPhoto;
				temp.add(nItem);
			}
			// One child list is added per group, in the same order, which keeps the adapter's
			// group-index pairing intact.
			mChildList.add(temp);
		}
	}
		
	
	private void refreshList() {
		downLoadCourseMemberData();
	}
		
	private void initList(){
		downLoadCourseMemberData();
	}

	
	private void downLoadCourseMemberData()
	{
		if(!isDownloading)
		{
			User mine = User.getUser(mMainActivity);
			String url = FitnessAPI.LIST_COURSE_MEMBER_URL + "?coachId="+mine.getId();
			mMainActivity.setFragmentHttpHandle(this);
			mMainActivity.httpRequest_get(url);
			isDownloading = true;	
		}
	}
	
	@Override
	public void onHttpResultOk(JsonObject result)
	{
		String json = result.toString();   
		isDownloading = false;
		mDataManager.saveLocalCoursesMembers(json);
		mDataManager.loadLocalCoursesMembersData();
		resetItemsData();
		// Skipped when the view was never created; the lists are still filled and will show once
		// the adapter is built.
		if(mExpandAdapter != null)
			mExpandAdapter.notifyDataSetChanged();
		
	}
	
	@Override
	public void onHttpResultError(String msg)
	{
		isDownloading = false;
		// No retry and no message; the lists keep their previous data until the next refresh
		// trigger.
		return;
		
	}
	

	
}
