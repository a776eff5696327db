/*
 * Shows the coach's course list, with edit and delete buttons on each row and an add button in the
 * title bar, and keeps the list in step with the server. Courses come from CoachCoursesManager's
 * local store and are downloaded when none are stored. Add and edit open CourseEditActyvity for a
 * result. That result, or a confirmed delete, becomes a GET request, and mStatus records which
 * request is outstanding. handleResult then applies the matching change to the local store and
 * refreshes the list. Add, remove and change results also mark the course-and-members cache dirty.
 * One request at a time is tracked through mStatus, mFocusIndex and mCourseTemp.
 */
package com.cyvinix.fitness;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.CoachCourseTypesDataBase;
import com.cyvinix.fitness.data.CoachCoursesManager;
import com.cyvinix.fitness.data.CoachCoursesManager.CourseSData.Course;
import com.cyvinix.fitness.data.CourseAndMemberslistManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

/**
 * provide interface for coach set course data
 */
public class CourseSettingsActivity extends BaseActivity {
    private TitleBar mtitleBar;
    private CorseListAdapter mlAdapter; 
    private ProgressDialog mdialog = null;
    private ListView mList = null;
    private CoachCoursesManager mCm = null;
    private CourseAndMemberslistManager mCmml = null;
    /**
     * Currency sign put in front of each price in the list.
     */
    private final String rmb = "￥";
    ImageView mBack = null;
    ImageView mAdd = null;
    private static final String OVER_MAX_COUNT = "over.max.course.number";

    /**
     * Request codes for CourseEditActyvity, matched in onActivityResult.
     */
    private final int ADD_COURSE = 0;
    private final int EDIT_COURSE = 1;
    /**
     * Marks which server request is outstanding; handleResult dispatches on it and resets it to
     * IDLE.
     */
    private final int IDLE = 0;
    private final int GETTING_LIST = 1;
    private final int ADDING = 2;
    private final int REMOVING = 3;
    private final int CHANGING = 4;
    private int mStatus = IDLE;
    private Context mAppContext = null;
    /**
     * Row index of the course being removed or changed, read back when the server answers.
     */
    private int mFocusIndex = 0;
    /**
     * Course sent in the outstanding add or edit request; it is written to the local store only
     * after the server replies.
     */
    private Course mCourseTemp = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = getApplicationContext();
        setContentView(R.layout.activity_coach_course_setting_list);
        
        mlAdapter = new CorseListAdapter(this);
        // Must run before the list gets its adapter, because the adapter reads mCm for its count
        // and rows.
        loadCourseData();
        mList = (ListView) findViewById(R.id.corse_setting_list);
        mList.setAdapter(mlAdapter);
        updateTitleBar();
    } 

    private void updateTitleBar() {
        mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
        mTitleBar.setTitle(R.string.course_settings);
        mTitleBar.showCustomAction_Image(R.drawable.add);

        final TextView add = mTitleBar.getCustomAction();

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onClickAdd();
            }
        });
    }

    private void loadCourseData() {
    	mCm = CoachCoursesManager.getInstanceFromLocal(mAppContext);
    	mCmml = CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
    	// When loadLocalCoursesData returns false, the list is fetched from the server for the
    	// current coach.
    	if(!mCm.loadLocalCoursesData(mAppContext)){
    		downloadCourseFromServer();
    	}
    }
    
    private void downloadCourseFromServer(){
    	String url = FitnessAPI.LIST_COURSE_URL;
        url += "?coachId=" +User.getUser(mAppContext).getId();
        mStatus = GETTING_LIST;
        httpRequest_get(url);
    }
    
    private void onServerDeleteOk(int index){
    	mCm.removeCourse(index, mAppContext);
    	mlAdapter.notifyDataSetChanged();
    }
    
    private void onServerLoadOk(JsonObject result){
    	String json = result.toString();
    	mCm.saveLocalCourses(mAppContext, json);
    	// The reply is saved locally and then read back, so the list shows the same data a later
    	// local load would.
    	mCm.loadLocalCoursesData(mAppContext);
    	mlAdapter.notifyDataSetChanged();

    }
    
    private void onServerAddOk(JsonObject result){
    	// The server's new id, when present, is set on the course before it joins the local list;
    	// otherwise the course keeps whatever id it already has.
    	JsonElement id = result.get("id");
        if(id != null)
        	mCourseTemp.id = id.getAsInt();
    	mCm.addCourse(mAppContext, mCourseTemp);
    	mlAdapter.notifyDataSetChanged();
    }
    
    private void onServerModifyOk(int index){
    	mCm.modifyCourse(mAppContext, mCourseTemp, index);
    	mlAdapter.notifyDataSetChanged();
    }
    
    private void removeCourse(int index){	
    	mFocusIndex = index;
   
    	String url = FitnessAPI.DELETE_COURSE_URL;
    	// The delete request uses the id of the stored course at that row.
    	url += "?id=" + mCm.getCourseByIndex(index).id +
    				"&coachId=" +User.getUser(mAppContext).getId();
    	mStatus = REMOVING;
    	httpRequest_get(url);    	
    }
    
    private void editCourse(int index, Course mc){
    	String url = null;
    	int id;
    	CoachCourseTypesDataBase typesDb = CoachCourseTypesDataBase.getInstance(getApplicationContext());
    	// The request carries a type id, so the type name chosen in the editor is looked up in the
    	// types database.
    	id = typesDb.queryTypeIdByName(mc.type);
    	url = FitnessAPI.EDIT_COURSE_URL;
    	url += "?id=" + mc.id +
		 		   "&typeId=" + id +
		 		   "&price=" + mc.price +
		 		   "&coachId=" +User.getUser(mAppContext).getId() +
		 		   "&description=" + Uri.encode(mc.description)
		 		   ;
    	mFocusIndex = index;
    	mCourseTemp = mc;
    	mStatus = CHANGING;
    	httpRequest_get(url);    	
    }
    
    private void addCourse(Course mc){
    	String description = mc.description;
    	String url = null;
    	CoachCourseTypesDataBase typesDb = CoachCourseTypesDataBase.getInstance(getApplicationContext());
    	int id;
    	id = typesDb.queryTypeIdByName(mc.type);
    	url = FitnessAPI.NEW_COURSE_URL;
    	url += "?typeId=" + id +
 		   "&price=" + mc.price +
 		   "&coachId=" +User.getUser(mAppContext).getId() +
 		   "&description=" + Uri.encode(description)
 		   ;
    	mCourseTemp = mc;
    	mStatus = ADDING;
    	httpRequest_get(url);
    }
    
    private void onClickAdd(){
        Intent sIntent = new Intent(this,
                CourseEditActyvity.class);
        sIntent.putExtra(CourseEditActyvity.EDIT_COURSE_INDEX, -1);
        startActivityForResult(sIntent, ADD_COURSE);
    }
    
    private void onClickEdit(int p){
        Intent sIntent = new Intent(this,
                CourseEditActyvity.class);
        sIntent.putExtra(CourseEditActyvity.EDIT_COURSE_INDEX, p);
        startActivityForResult(sIntent, EDIT_COURSE);
    }
    
    private void onClickDelete(int p){
    	// Copied into a final local so the dialog listener can use it; nothing is sent until the
    	// user confirms.
    	final int index = p;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete)
               .setCancelable(false)
               .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   	removeCourse(index);
                   }
               })
               .setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Row views cached as the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder{
    	TextView type;
    	TextView price;
    	TextView edit;
    	TextView delete;
    }
    
    /**
     * Reads the manager's course list on every call, so notifyDataSetChanged after any manager
     * change is enough to refresh the list.
     */
    private class CorseListAdapter extends BaseAdapter{

    	private Context mContext = null;
    	private LayoutInflater mInflater;
    	public CorseListAdapter(Context context) {
    		// initial data
    		mContext = context;
    		mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mCm.getAllCourses().size();
		}

		@Override
		public Object getItem(int position) {
			return mCm.getAllCourses().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.coach_course_setting_list_item, null);
				holder.type = (TextView) convertView.findViewById(R.id.course_type);
				holder.price = (TextView) convertView.findViewById(R.id.course_price);
				holder.edit = (TextView) convertView.findViewById(R.id.course_edit);
				holder.delete = (TextView) convertView.findViewById(R.id.course_delete);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.type.setText(mCm.getAllCourses().get(position).type);
			
			String price = rmb + mCm.getAllCourses().get(position).price;
			holder.price.setText(price);
			
			// Listeners are set again on every bind, so a recycled row acts on its current
			// position.
			final int p = position;
			//set listener
			holder.edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickEdit(p);
					
				}
			});
			
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickDelete(p);
					
				}
			});
			
			return convertView;
		}


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
        	if (requestCode == ADD_COURSE) {
        		String type = data.getStringExtra(CourseEditActyvity.EDIT_COURSE_TYPE);
        		// A missing price falls back to 200, the minimum the editor accepts on save.
        		int price = data.getIntExtra(CourseEditActyvity.EDIT_COURSE_PRICE, 200);
        		int index = data.getIntExtra(CourseEditActyvity.EDIT_COURSE_INDEX,0);
        		String detail = data.getStringExtra(CourseEditActyvity.EDIT_COURSE_DESCRIPTION);
        		CoachCoursesManager.CourseSData.Course mc = new CoachCoursesManager.CourseSData.Course();
        		mc.price = price;
        		mc.type = type;
        		mc.description = detail;
        		addCourse(mc);
        	}
        	else if (requestCode == EDIT_COURSE) {
        		String type = data.getStringExtra(CourseEditActyvity.EDIT_COURSE_TYPE);
        		int price = data.getIntExtra(CourseEditActyvity.EDIT_COURSE_PRICE, 200);
        		int index = data.getIntExtra(CourseEditActyvity.EDIT_COURSE_INDEX,0);
        		String detail = data.getStringExtra(CourseEditActyvity.EDIT_COURSE_DESCRIPTION);
        		CoachCoursesManager.CourseSData.Course mc = new CoachCoursesManager.CourseSData.Course();
        		// The editor returns no id, so the id is taken from the stored course at the
        		// returned index.
        		mc.id = mCm.getCourseByIndex(index).id;
        		mc.price = price;
        		mc.type = type;
        		mc.description = detail;
        		editCourse(index, mc);
        	}
        }
	}

	@Override
	protected void handleError(String errmsg) {
		handleError(errmsg, false);
		// A null or empty error message starts another download of the course list.
		if(errmsg == null || errmsg.length() == 0){
			downloadCourseFromServer();
		}
		
	}

	@Override
	protected void handleResult(JsonObject result) {
		// GETTING_LIST only reloads the list; the other three cases also mark the
		// course-and-members cache dirty and show a success toast.
		switch(mStatus){
		case ADDING:
			onServerAddOk(result);
			mCmml.setLocalCacheDirty();
			Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
			mStatus = IDLE;
			break;
		case REMOVING:
			onServerDeleteOk(mFocusIndex);
			mCmml.setLocalCacheDirty();
			Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
			mStatus = IDLE;
			break;
		case CHANGING:
			onServerModifyOk(mFocusIndex);
			mCmml.setLocalCacheDirty();
			Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
			mStatus = IDLE;
			break;
		case GETTING_LIST:
			onServerLoadOk(result);
			mStatus = IDLE;
			break;
		default:
			break;
		}
		
	}
}
