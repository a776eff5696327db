/*
 * Builds the "my" page as a list whose rows come from the R.array.title string array, one row per
 * entry. Each row's title, info text, left icon, view type, layout and sub-view ids are chosen by
 * its position and handed to ListMyAdapter. The rows are rebuilt from stored User data on every
 * resume, and clicks dispatch by position to other activities, a browser page or a logout dialog.
 * As MainActivity's HTTP result handler it runs a two-step state machine: after a change succeeds
 * it fetches coach info, saves it to User and rebuilds the list.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.ItemOfMy;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class FragmentMy extends Fragment
	implements MainActivity.HttpResultHandle {
	
	private static final int EDIT_BINDING_NUMBER = 0;
	private static final int EDIT_MAX_COUNT = EDIT_BINDING_NUMBER;
	/**
	 * Request states. onHttpResultOk moves CHANGING to LOADING_NEW_INFO and then back to IDLE; an
	 * error always resets to IDLE.
	 */
	private static final int HTTP_IDLE = 0;
	private static final int HTTP_CHANGING = HTTP_IDLE + 1;
	private static final int HTTP_LOADING_NEW_INFO = HTTP_CHANGING + 1;
	private ListMyAdapter mAdapter;
	private MainActivity mMainActivity;
	private TitleBar mTitleBar;
	private Context mAppContext = null;
	private List<ItemOfMy> mItemList;
	private int mHttpStatus = HTTP_IDLE;
	
	// Item at list
	private static final int ITEM_NULL_0 = 0;
	/**
	 * Each constant is both a list position (0 to 12) and an index into R.array.title and
	 * R.array.leftdrawable, so both arrays must keep this order; the NULL entries are separator
	 * rows.
	 */
	private static final int ITEM_COACH_RESUME = ITEM_NULL_0 + 1;
	private static final int ITEM_NULL_1 = ITEM_COACH_RESUME + 1;
	private static final int ITEM_MESSAGE_NOTIFY = ITEM_NULL_1 + 1;
	private static final int ITEM_BINDING_PHONE = ITEM_MESSAGE_NOTIFY + 1;
	private static final int ITEM_GYM = ITEM_BINDING_PHONE + 1;
	private static final int ITEM_NULL_2 = ITEM_GYM + 1;
	private static final int ITEM_ALBUM = ITEM_NULL_2 + 1;
	private static final int ITEM_COURSE_SETTING = ITEM_ALBUM + 1;
	private static final int ITEM_ABOUT = ITEM_COURSE_SETTING + 1;
	private static final int ITEM_NULL_3 = ITEM_ABOUT + 1;
	private static final int ITEM_EXIT = ITEM_NULL_3 + 1;
	private static final int ITEM_NULL_4 = ITEM_EXIT + 1;

	
	private ListView mListView;
	
	/**
	 * Read once in onCreate and copied into every item so the adapter can scale icon sizes without
	 * reaching the activity.
	 */
	private int mScreenWidth = 0;
    private int mScreenHeight = 0;
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilding on resume picks up User changes made in the activities launched from this
		// list, such as name, phone, gym or head photo; mAdapter exists because onCreateView runs
		// before onResume.
		refreshListItems();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity; onCreate runs before onCreateView, so the context,
		// title bar and screen size are ready before initListData copies them.
		mMainActivity = (MainActivity)(getActivity());
		mAppContext = mMainActivity.getApplicationContext();
		mTitleBar = mMainActivity.getTitleBar();
		getScreenInfo();
	}

	// 布局在这里编辑
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With a null parent the root's XML layout params are not resolved against a container.
		View view = inflater.inflate(R.layout.fragment_my, null);
		
		mListView = (ListView)view.findViewById(R.id.listview_my);
		
		// The adapter keeps this same list object, so later rebuilds clear and refill it in place
		// instead of replacing it.
		mItemList = new ArrayList<ItemOfMy>();
				
		initListData();

		mAdapter = new ListMyAdapter(mMainActivity, mItemList, mMainActivity.getActivityIonImageHelper());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new MyListerOnItemClick());
		
		mAdapter.notifyDataSetChanged();
		
		return view;
	}

	// Title 在这里编辑
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The title bar belongs to the activity, so it is set once the activity is created.
		mTitleBar.setTitle(R.string.title_my);
		
		mTitleBar.hideCustomAction();
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
    @SuppressLint("NewApi")
	private void getScreenInfo() {
    	mScreenWidth = mMainActivity.getScreenWidth();
        mScreenHeight = mMainActivity.getScreenHeight();
    }
    
    /**
     * Supplies the right-hand text of a row: the message row shows "0", the gym and phone rows
     * read the stored User, and the exit row's text becomes its button label; every other row gets
     * an empty string.
     */
    private String getInfo(int index) {
    	String info;
    	switch (index) {
    		case ITEM_MESSAGE_NOTIFY:
    			info = "0";
    			break;
    		case ITEM_GYM:
    			info = User.getUser(mAppContext).getGymName();
    			break;
    		case ITEM_BINDING_PHONE:
    			info = User.getUser(mAppContext).getPhone();
    			break;
    		case ITEM_COACH_RESUME:
    			info = "";
    			break;
    		case ITEM_EXIT:
    			info = getResources().getString(R.string.logout);
    			break;
    		default:
    			info = "";
    			break;
    	}
    	return info;
    }
    
    /**
     * The coach-resume row shows the user's own name instead of its array entry; the index must
     * stay below the array length, which getListCount guarantees in initListData.
     */
    private String getTitle(int index) {
    	String []title = getResources().getStringArray(R.array.title);
    	String title_disp;
    	if (index == ITEM_COACH_RESUME) {
    		title_disp = User.getUser(mAppContext).getName();
    	} else {
    	  title_disp = title[index];
    	}
    	return title_disp;
    }
    
    /**
     * The row count is the length of the title array, which is loaded again on each call,
     * including on every loop test in initListData.
     */
    private int getListCount() {
    	String []title = getResources().getStringArray(R.array.title);
    	return title.length;
    }
    
  private void initListData() {
      // The TypedArray is released by recycle() after the loop; getResourceId(i, 0) yields 0 where
      // the array has no resource at i.
      TypedArray drawable = getResources().obtainTypedArray(R.array.leftdrawable);
      for (int i = 0; i < getListCount(); ++i) {
          ItemOfMy item = new ItemOfMy(i);
          item.mTitle = getTitle(i);
          item.mInfo = getInfo(i);
          item.m_leftdraw_res = drawable.getResourceId(i, 0);
          item.mType = get_Res_type(i);
          item.mResId = get_Res_ID(i);
          item.mSub_ids = get_SubIds(i);
          item.mScreenWidth = mScreenWidth;
          item.mScreenHeight = mScreenHeight;
          if (i == ITEM_COACH_RESUME) {
              // Only the coach row gets a head-photo URL; the adapter draws that remote image over
              // the default left icon.
              item.m_leftdraw_url = User.getUser(mMainActivity).getHeadPhoto();
          }
          mItemList.add(item);
      }
      drawable.recycle();
  }
    
    /**
     * Clears and refills in place so the adapter's reference stays valid; callers must still call
     * notifyDataSetChanged.
     */
    private void refreshListItems() {
      mItemList.clear();
      initListData();
    }
    
    /**
     * View type per row: 0 for separators, 2 for the exit button and 1 for all others. These must
     * stay below ListMyAdapter's view type count of 3 and match get_Res_ID and get_SubIds for the
     * same position.
     */
    private int get_Res_type(int position) {
    	int type ;
    	
    	switch (position) {
    		case ITEM_NULL_0:
    		case ITEM_NULL_1:
    		case ITEM_NULL_2:
    		case ITEM_NULL_3:
    		case ITEM_NULL_4:
    			type = 0;
    			break;
    		case ITEM_EXIT:
    			type = 2;
    			break;
    		default:
    			type = 1;
    			break;
    	}
    	return type;
    }
    
    private int get_Res_ID(int position) {
    	int resId = R.layout.item_list_my_property;
    	
    	switch (position) {
    		case ITEM_NULL_0:
    		case ITEM_NULL_1:
    		case ITEM_NULL_2:
    		case ITEM_NULL_3:
    		case ITEM_NULL_4:
    			resId = R.layout.item_list_sepator;
    			break;
    		case ITEM_EXIT:
    			resId = R.layout.item_list_simple_button;
    			break;
    		default:
    			resId = R.layout.item_list_my_property;
    			break;
    	}
    	return resId;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    }
    
    /**
     * The switch compares the adapter position directly with the ITEM_ constants; separators and
     * the gym row fall to default and do nothing.
     */
    private class MyListerOnItemClick implements AdapterView.OnItemClickListener {
    	@Override 
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		
    		switch (position) {
    			case ITEM_COACH_RESUME: //教练简历
    			  ActivityUtil.startCoachMyResumeActivity(mMainActivity);
				  break;
    			case ITEM_MESSAGE_NOTIFY: //消息通知
    				ActivityUtil.launchMessageListActivity(mMainActivity);
    				break;
    			case ITEM_ALBUM:  //个人相册
    				ActivityUtil.launchCoachAlbumListActivity(mMainActivity);
    				break;
    			case ITEM_COURSE_SETTING: //课程设置
    				ActivityUtil.launchCourseSettingsActivity(mMainActivity);
    				break;
    			case ITEM_ABOUT:  //关于我们
    				launchAboutBrowser();
    				break;
    			case ITEM_EXIT:  //退出
    				showIsLogoff();
    				break;
      			case ITEM_BINDING_PHONE:  //绑定电话
    				ActivityUtil.startBindingPhoneActivity(mMainActivity);
    				break;
    			default:
    				break;
    		}
    	}
    }
    
    /**
     * Lists the TextView ids the adapter fills for a row: the blank view for separators, the
     * button text for exit, and title plus info for the others.
     */
    private List<Integer> get_SubIds(int position) {    	
    	List<Integer> ids = new ArrayList<Integer>();
    	
    	switch (position) {
			case ITEM_NULL_0:
			case ITEM_NULL_1:
			case ITEM_NULL_2:
			case ITEM_NULL_3:
			case ITEM_NULL_4:
				ids.add(R.id.item_sub_text_blank);
				break;
			case ITEM_EXIT:
				ids.add(R.id.item_button_text);
				break;
			default:
			  ids.add(R.id.item_sub_text_title);
			  ids.add(R.id.item_sub_text_info);
			  break;
    	}
    	
    	return ids;
    }
    
	private void changeMyItem(int index, int intValue, String strValue) {
		
		switch(index) {
			default:
				break;
		}
	}
	
	@Override
	public void onHttpResultOk(JsonObject result) {
	  
	  // Two steps: once a change succeeds, reload the coach info; that second result is saved to
	  // User and the list is rebuilt. Results arriving while IDLE are ignored.
	  if (mHttpStatus == HTTP_CHANGING) {
      // The user's stored id is sent as the coachId query parameter.
      String get_new_coach_info_url 
          = FitnessAPI.COACH_INFO + "?coachId=" + User.getUser(mAppContext).getId();
      // The reply comes back to this method and is handled by the LOADING_NEW_INFO branch.
      mMainActivity.httpRequest_get(get_new_coach_info_url);
      mHttpStatus = HTTP_LOADING_NEW_INFO;
    } else if (mHttpStatus == HTTP_LOADING_NEW_INFO) {
      User.saveUser(mAppContext, result);
      mHttpStatus = HTTP_IDLE;
      // Unregistering the handler stops later results from reaching this fragment.
      mMainActivity.setFragmentHttpHandle(null);
      mItemList.clear();
      initListData();
      mAdapter.notifyDataSetChanged();
    }
	}

	@Override
	public void onHttpResultError(String msg) {
		// Any failure ends the sequence from either step and unregisters the handler.
		mHttpStatus = HTTP_IDLE;
		mMainActivity.setFragmentHttpHandle(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Clears the stored user and cached text before opening login, then finishes MainActivity so
	 * Back cannot return to the logged-in screens.
	 */
	private void doLogoff() {
	  User.removeUser(mMainActivity);
	  FitnessAPI.clearAppTextCache(mMainActivity.getApplication());
	  ActivityUtil.startLoginActivity(mMainActivity);
	  mMainActivity.finish();
	}
	
	private void showIsLogoff() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		// Not cancelable, so Back or an outside touch cannot dismiss it; the user must pick a
		// button.
		builder.setMessage(R.string.logoff_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								doLogoff();
							}
						})
				.setNegativeButton(R.string.confirm_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								return ;
							}
						});
		AlertDialog alert = builder.create();
		// 显示AlertDialog
		alert.show();
	}
	
	private void launchAboutActivity() {
	    Intent in = new Intent();
	    in.setClassName(mMainActivity.getApplicationContext(),
	                      "com.cyvinix.fitness.AboutActivity");
	    startActivity(in);
	}
	
	private void launchAboutBrowser() {
	  String url = FitnessAPI.ABOUT_US_URL;
	  // ACTION_VIEW with the URL is handed to whichever installed app handles that URI, normally a
	  // browser.
	  Intent intent = new Intent(Intent.ACTION_VIEW);
	  intent.setData(Uri.parse(url));
	  startActivity(intent);
	}
}
