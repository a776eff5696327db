/*
 * Lists students, either all of them or only those of one course, and returns the tapped student's
 * member id to the caller. onCreate picks the source list by the courseId extra and loads the
 * local course and member data used for per-student counts. It then binds StudentListAdapter,
 * which shows each student's head photo through IonImageHelper, the name, and a total and finished
 * course count. A tap writes SELECTED_MID on the launching intent with RESULT_OK and finishes. The
 * image helper is cleared in onStop, and testImage with handleResult forms a head-image upload
 * path through the base-class request helper.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.CourseAndMemberslistManager;
import com.cyvinix.fitness.data.Student;
import com.cyvinix.fitness.data.StudentsManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.IonImageHelper;
import com.cyvinix.fitness.util.SimpleHttpHelper;

import java.util.Hashtable;
import java.util.List;

public class StudentsListActivity extends BaseActivity {

	/**
	 * Result extra written on a tap; SELECTED_CID is the optional input extra naming a course.
	 */
	public static final String SELECTED_MID = "memberId";
	public static final String SELECTED_CID = "courseId";
	
	private TitleBar mtitleBar;
	
	private StudentsManager mStudents = null;
	private int courseId; // An optional choice to list students only in a course.
	private StudentListAdapter mAdapter = null;
	private StudentsListerOnItemClick mListListener = null;
	private ListView mList = null;
	private List<Student> mStudentsList;

    /**
     * Holds the per-member course counts; it is loaded in onCreate and read by getView for each
     * row.
     */
    private CourseAndMemberslistManager mCMl=null;
    
    // Image download and cache framework
    private IonImageHelper mIonImageHelper;
    
    private Context mAppContext = null;
    private Runnable mNetTestRunnable = null;
    private Hashtable<Integer, ImageView> mListHash = new Hashtable<Integer, ImageView>();
    private String[] mTestUrl = new String[] {"http://img4.duitang.com/uploads/item/201404/23/20140423121628_rGnM2.thumb.700_0.jpeg",
   		                    "http://h.hiphotos.baidu.com/image/pic/item/241f95cad1c8a7866ee571aa6209c93d71cf5042.jpg",
   		                    "http://img1.imgtn.bdimg.com/it/u=2827783963,1440848976&fm=21&gp=0.jpg",
   		                    "http://img2.imgtn.bdimg.com/it/u=44263897,2100500851&fm=21&gp=0.jpg",
   		                    "http://pic21.nipic.com/20120607/2457331_185540001316_2.jpg",  
                            };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppContext = this.getApplicationContext();
        setContentView(R.layout.activity_full_list);

    	// The adapter reads mStudentsList only when the list asks it for rows, so it may be
    	// created first as long as setAdapter comes after the list is assigned.
    	mAdapter = new StudentListAdapter(this);
    	mStudents = StudentsManager.instance(this);

        // -1 is the default when no course extra is given and means all students.
        courseId = getIntent().getIntExtra(SELECTED_CID, -1);
        if (courseId == -1) { // all students
        	// Reload all students before reading the full list.
        	mStudents.loadAllStudentsData();
        	mStudentsList = mStudents.getAllStudents();
        } else {
        	mStudentsList = mStudents.getStudentListOfCourse(courseId);
        }
        
        mIonImageHelper = new IonImageHelper(this);

        // Loaded before setAdapter because every row's course counts come from this manager.
        mCMl=CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
        mCMl.loadLocalCoursesMembersData();
		
        mList = (ListView)findViewById(R.id.full_list);
		mList.setAdapter(mAdapter);
		
		mListListener = new StudentsListerOnItemClick();
		mList.setOnItemClickListener(mListListener);

    	updateTitleBar(); 
    }
    
    /**
     * Just a test for uploading a small image file
     */
    private void testImage() {       
    	// The flag chooses between uploading on a new thread and the base-class helper; set to
    	// false, only the helper path runs.
    	boolean useSelfThread = false;
    	if (useSelfThread) {
          mNetTestRunnable =  new Runnable() {
			
        	@SuppressLint("SdCardPath")
			@Override
			public void run() {
				// Uploads tem.png from the app cache folder to the head upload endpoint, with the
				// current user's id as coachId.
				String uploadfilename=FitnessAPI.getAppCacheFolder(StudentsListActivity.this) + "/tem.png";
				String url=FitnessAPI.COACH_UPLOAD_HEAD + "?coachId="+User.getUser(mAppContext).getId();
				
				SimpleHttpHelper.sendImageFile(url, uploadfilename, "tem.png");
		    }
        };
        // A separate thread is needed because Android rejects network calls on the main thread.
        new Thread(mNetTestRunnable).start();
        
    	} else {
    		// Upload through the base class request helper
    		String uploadfilename=FitnessAPI.getAppCacheFolder(this) + "/tem.png";
			String url=FitnessAPI.COACH_UPLOAD_HEAD + "?coachId="+User.getUser(mAppContext).getId();
			// The response comes back through handleResult.
			httpRequest_post(url, uploadfilename);
    	}
    }
    
    /**
     * Callback from the base class for request results
     */
    @Override
    protected void handleResult(JsonObject result) {
        result.toString();
    }
    
    private void updateTitleBar() {
        mTitleBar = getTitleBar();
	    mTitleBar.showBackButton(R.drawable.back_arrow, R.string.return_before);
	    mTitleBar.setTitle(R.string.select_student);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// mIonImageHelper is made in onCreate, so it exists whenever onStop runs.
    	mIonImageHelper.clear();
    }
    
    /**
     * Opens the detail page of the given student.
     * @param memberId
     */
    private void launchStudentInfo(int memberId) {
        Intent it = new Intent();
        it.setClass(this, StudentInfoActivity.class);
        
        Bundle bundle = new Bundle();
    	// Key id is what StudentInfoActivity reads back with getInt.
    	bundle.putInt("id", memberId); 
    	it.putExtras(bundle);

        this.startActivity(it);
    }

    /**
     * Adapter class to draw list items
     */
	private class StudentListAdapter extends BaseAdapter 
	{ 
        private LayoutInflater mInflater; 
        
        public StudentListAdapter(Context context) 
        { 
            this.mInflater = LayoutInflater.from(context); 
        } 
        
        @Override 
        public int getCount() { 
            return mStudentsList.size();
        } 

        @Override 
        public Object getItem(int position) { 
            return mStudentsList.get(position);
        } 
  
        @Override 
        public long getItemId(int position) { 
            // The row id is just the position; the Student itself comes from getItem.
            return position; 
        } 
  
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            ViewHolder holder=null; 
            
            Student ms = mStudentsList.get(position);
            final String photoUrl = ms.getHeadPhoto();
            
            // Child views are looked up only for a new row; a recycled row brings its ViewHolder
            // in its tag.
            if (convertView == null)
            { 
                holder = new ViewHolder();   
                convertView = mInflater.inflate(R.layout.item_select_student, null); 
                holder.head = (ImageView)convertView.findViewById(R.id.student_head); 
                holder.name=(TextView)convertView.findViewById(R.id.student_name);
                holder.course_count = (TextView)convertView.findViewById(R.id.course_record);
                convertView.setTag(holder); 
                
            } else { 
                holder = (ViewHolder)convertView.getTag(); 
            } 

            // Draw remote image, on a new row and on a row reused for another student -------
            
            if (photoUrl!=null && photoUrl.length()>0){
                // The remote round image is requested only when the student has a non-empty
                // photo URL; otherwise the row shows the empty avatar.
                mIonImageHelper.drawNetImageview(photoUrl, holder.head, getDefaultSubRoundImageDiameter(), true);
            } else {
                // The reset is needed because a recycled row may still show the previous student's
                // photo.
                holder.head.setImageResource(R.drawable.empty_avatar);
            }
            // ---------------------------------------------------------------

            // Update text views
            holder.name.setText(ms.getName());
            
            int tc=mCMl.getMemberTotalCount(ms.getId());
            // The finished count is the total minus the courses left, e.g. total 10 and left 3
            // give 7.
            int fc=tc-mCMl.getMemberLeftCount(ms.getId());
            // Built from string resources around the two numbers, with one space between the total
            // part and the finished part.
            String ts=getString(R.string.total)+tc+getString(R.string.courses)+" "+getString(R.string.finished)+fc+getString(R.string.courses);
            
            holder.course_count.setText(ts);
            return convertView; 
        } 
	} 
  

	/**
	 * Child views of one row, stored in the row's tag by getView.
	 */
	public final class ViewHolder { 
		public ImageView head; 
		public TextView name; 
        public TextView course_count;
    } 	
	 
	 /**
	  * This activity is used to select a student, so the selected memberId
	  * is passed back to the caller and the activity finishes.
	  */
	 private class StudentsListerOnItemClick implements AdapterView.OnItemClickListener {
		@Override  
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mStudentsList directly because the adapter has one row per
			// student and no header.
			Student ms = mStudentsList.get(position);
			Intent intent = getIntent();
	        // Reuses the launching intent, so any SELECTED_CID extra it carried goes back with the
	        // member id.
	        intent.putExtra(SELECTED_MID, ms.getId());
	        setResult(RESULT_OK, intent);
	    	finish();
		}	
	 }


}
