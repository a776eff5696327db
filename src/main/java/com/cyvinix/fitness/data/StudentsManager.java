package com.cyvinix.fitness.data;

import android.content.Context;

import com.google.gson.Gson;
import com.cyvinix.fitness.util.FitnessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Single instance holding the full student list, mirrored in students.txt in the cache folder. It
 * also holds per-course lists that are cached in memory only.
 */
public class StudentsManager {

	private boolean isHasLocalData=false;
	
	private StudentsListData mData = null;
	private Context mContext=null;
	private final String STUDENT_LIST_FILE = "/students.txt";
	 
	private Hashtable<Integer, StudentsListData> mMembersOfCourseCache=null;
	
	private static volatile StudentsManager mStM = null;
    private StudentsManager(Context context){
    	mContext = context;
    }
    
    /**
     * Returns the single instance, creating it with an empty student list on first use.
     * @param context from the activity
     * @return the manager
     */
    public static StudentsManager instance(Context context) {
    	if(mStM==null) {
    		synchronized(StudentsManager.class) {
    			if(mStM==null) {
    				mStM = new StudentsManager(context);
    				// Starts with a non-null empty list and course table, so the getters work
    				// before any load.
    				mStM.createEmptyStudentList();
    			}
    		}
    	}
        return mStM;
    }
    
    /**
     * Creates an empty student list and an empty per-course cache.
     */
    private void createEmptyStudentList(){
		mData = new StudentsListData();
		mData.members = new ArrayList<Student> ();
		
		mMembersOfCourseCache = new Hashtable<Integer, StudentsListData>();
    }
    
    /**
     * through this method we could get the ArrayList studentList
     * @return to the caller
     */
	public List<Student> getAllStudents() {
		// Returns the live list, not a copy.
		return (mData.members);
	}

	/**
	 * all the student number in the class
	 * @return
	 */
	public int getStudentsCount() {
		return (mData.members.size());
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to count-1.
	 */
	public Student getStudentInfoByIndex(int index) {
		return (mData.members.get(index));
	}
	
    /**
     * @param name student name
     * @return the first student with this name, or null
     */
	public Student getStudentInfoByName(String name) {
		synchronized(StudentsManager.class) {
			Student stuInfo=null;
			
			for (Student ms : mData.members) {
	            // Custom comparison
	            if (ms.getName().equals(name)) {
	            	stuInfo = ms;
	                break;
	            }
	        }
			return stuInfo;
		}
	}

	public Student getStudentInfoById(int id) {
		synchronized(StudentsManager.class) {
			Student stuInfo=null;
			
			for (Student ms : mData.members) {
	            // Custom comparison
	            if (ms.getId() == id) {
	            	stuInfo = ms;
	                break;
	            }
	        }
			return stuInfo;
		}
	}
	
	
	public boolean isLocalDataReady(){
		return isHasLocalData;
	}
	
	/**
	 * Loads the students from the local cache file if it exists.
	 * @return whether local data is available
	 */
	public boolean loadAllStudentsData(){
		loadAllStudents();
		return isHasLocalData;
		}
	/**
	 * Replaces mData with what the file parses to, when that holds a members list, and then marks
	 * local data as ready. An empty file or one without members keeps the current data.
	 */
	private void loadAllStudents(){
		// Load all students data from local cache file
		String path=FitnessAPI.getAppCacheFolder(mContext);
		File fStudents = new File(path+STUDENT_LIST_FILE);
		if (!fStudents.exists()) {
			isHasLocalData = false;
		} else {
			Gson gson = new Gson();
			String json = FitnessAPI.loadTextFromFile(fStudents);
			StudentsListData data = gson.fromJson(json, StudentsListData.class);
			boolean isGood = data != null && data.members != null;
			
			if(isGood) {
				mData=data;
				isHasLocalData = true;
			} 
		}
	}
	
	/**
	 * Writes the raw JSON, then reloads it from the file, so mData matches exactly what was
	 * stored.
	 */
	public void saveLocalStudents (String json){
		synchronized(StudentsManager.class) {
		String path=FitnessAPI.getAppCacheFolder(mContext);
		File fStudents = new File(path+STUDENT_LIST_FILE);
		try{
			if (!fStudents.exists()) {
				fStudents.createNewFile();
			}
			FitnessAPI.saveTextToFile(fStudents, json); // Save to local cache file
			loadAllStudents();
			isHasLocalData = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	
	/**
     * Clears the cached students and deletes the local cache file.
     * @param context used to locate the cache folder
     */
	public void clearLocalData(Context context){
		// The path comes from the context argument, not from the one kept at construction.
		createEmptyStudentList();
		mMembersOfCourseCache.clear();
		isHasLocalData = false;
		String path=FitnessAPI.getAppCacheFolder(context);
		File cache_f = new File(path+STUDENT_LIST_FILE);
		if (cache_f.isFile() && cache_f.exists()){
			cache_f.delete();
		}
	}
	
	
	/**
	 * Does not touch instance state. Returns null if the JSON lacks members.
	 */
	public static List<Student> getStudentsListFromJson(String json){
		Gson gson = new Gson();
		StudentsListData data = gson.fromJson(json, StudentsListData.class);
		return data.members;
	}
	
	
	/**
	 * Returns null, not an empty list, when the course id is not cached.
	 */
	public List<Student> getStudentListOfCourse(int id){
		List<Student> mList = null;
		if(mMembersOfCourseCache.containsKey(id)){
			StudentsListData date = mMembersOfCourseCache.get(id);
			mList = date.members;
		}
		return mList;
	}
	
	/**
	 * Course lists are lost on clearLocalData or when the process ends.
	 */
	public void cacheStudentListOfCourse(int id,String json){
		if(mMembersOfCourseCache.containsKey(id)){
			mMembersOfCourseCache.remove(id);
		}
		Gson gson = new Gson();
		StudentsListData data = gson.fromJson(json, StudentsListData.class);
		mMembersOfCourseCache.put(id,data);
	}
		
	public static class StudentsListData {
		public List<Student> members=null; 
	}
}
