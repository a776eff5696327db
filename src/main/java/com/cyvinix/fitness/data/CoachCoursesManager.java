/*
 * Holds the coach's course catalogue as one process-wide instance mirrored to a JSON file in the
 * app cache folder, plus an in-memory cache of each member's bought courses, keyed by member id.
 * Add, remove and modify change the list and then rewrite the whole file under the class lock.
 * loadLocalCoursesData replaces the list from the file and reports whether a file existed.
 * clearCourseData resets memory and deletes the file.
 */
package com.cyvinix.fitness.data;

import android.content.Context;

import com.google.gson.Gson;
import com.cyvinix.fitness.util.FitnessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CoachCoursesManager {
	private static volatile CoachCoursesManager mInstance = null;
	
	private CourseSData mData = null;
	/**
	 * Set true after a file read or write succeeds, and false when the file is missing or cleared.
	 */
	private boolean isHasLocalData = false;
	private final String COURSE_LIST_FILE = "/coaches.txt";
	private Hashtable<Integer, CourseOfMemberData> mCourseOfMemberCache = null;
	
	public static class CourseSData{
		public List<Course> courses = null;
		public static class Course{
			public int id;
			public String type;
			public int price;
			public String description;
		}
		
		public void clearAll(){
			if(courses != null){
				courses.clear();
			}
		}
	}
	
	public static class CourseOfMemberData{
		public List<BuyCourse> courses = null;
		public static class BuyCourse{
			public int id;
			public String type;
			public int courseCount;
			public int number;
		}
	}
	
	public CoachCoursesManager(){
		
	}
	
	/**
	 * Double-checked creation: the volatile field lets the unlocked null test see a fully built
	 * instance. No file is read here; the list stays empty until loadLocalCoursesData.
	 */
	public static CoachCoursesManager getInstanceFromLocal(Context context){
		try{
		if(mInstance == null){
			synchronized (CoachCoursesManager.class) {
				if(mInstance == null){
					CoachCoursesManager instance = new CoachCoursesManager();
					instance.initEmptyData();
					mInstance = instance;
				}
			}
		}}catch(Exception e){
			e.printStackTrace();
		}
		return mInstance;
	}
	
	public List<CourseSData.Course> getAllCourses(){
		return mData.courses;
	}
	
	public boolean isLocalDataReady(){
		return isHasLocalData;
	}
	
	public void removeCourse(int index, Context context){
		synchronized (CoachCoursesManager.class) {
			mData.courses.remove(index);
			saveLocalCourses(context, mData);
		}
	}
	
	public void addCourse(Context context, CourseSData.Course mc){
		synchronized (CoachCoursesManager.class) {
			mData.courses.add(mc);
			saveLocalCourses(context, mData);
		}
	}
	
	public void modifyCourse(Context context, CourseSData.Course mc, int index){
		synchronized (CoachCoursesManager.class) {
			// Removing and then inserting at the same index replaces the entry in place and keeps
			// the others in order; index must be between 0 and size-1.
			mData.courses.remove(index);
			mData.courses.add(index, mc);
			saveLocalCourses(context, mData);
		}
	}
	
	/**
	 * Only the upper bound is checked, so an index at or past the end returns null.
	 */
	public CourseSData.Course getCourseByIndex(int index){
		return (index < mData.courses.size())? (mData.courses.get(index)): null;
	}
	
	public CourseSData.Course getCourseById(int id){
		synchronized (CoachCoursesManager.class){
			CourseSData.Course cMsg = null;
			for (CourseSData.Course mc : mData.courses) {
				if (mc.id == id) {
					cMsg = mc;
					break;
				}
			}
			return cMsg;
		}
	}
	
	private void initEmptyData(){
		mData = new CourseSData();
		mData.courses = new ArrayList<CourseSData.Course>();
		mCourseOfMemberCache = new Hashtable<Integer, CourseOfMemberData>();
	}
	
	public boolean loadLocalCoursesData(Context context){
		synchronized (CoachCoursesManager.class){
			loadLocalCourses(context);
			return isHasLocalData;
		}
	}
	
	private void loadLocalCourses(Context context){
		String path = FitnessAPI.getAppCacheFolder(context);
		File fCourses = new File(path + COURSE_LIST_FILE);
		if(!fCourses.exists()){
			isHasLocalData = false;
		}else{
			Gson gson = new Gson();
			String json = FitnessAPI.loadTextFromFile(fCourses);
			CourseSData data = gson.fromJson(json, CourseSData.class);
			mData = data;
			isHasLocalData = true;
		}
	}
	
	/**
	 * Serialises the whole object, so after each edit the file mirrors the full list; an exception
	 * is only printed and leaves the flag as it was.
	 */
	private void saveLocalCourses(Context context, CourseSData data){
		String path = FitnessAPI.getAppCacheFolder(context);
		File fCourses = new File(path + COURSE_LIST_FILE);
		try {
			if (!fCourses.exists()) {
				fCourses.createNewFile();
			}
			Gson gson = new Gson();
			String json = gson.toJson(data);
			FitnessAPI.saveTextToFile(fCourses, json);
			isHasLocalData = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the JSON as given without parsing it, so the in-memory list stays unchanged until the
	 * next load.
	 */
	public void saveLocalCourses(Context context, String json){
		synchronized (CoachCoursesManager.class){
			String path = FitnessAPI.getAppCacheFolder(context);
			File fCourses = new File(path + COURSE_LIST_FILE);
			try{
				if (!fCourses.exists()) {
					fCourses.createNewFile();
				}
				FitnessAPI.saveTextToFile(fCourses, json);
				isHasLocalData = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the member has no cached entry, which callers must tell apart from an
	 * empty list.
	 */
	public List<CourseOfMemberData.BuyCourse> queryCourseOfMember(int memberId){
		List<CourseOfMemberData.BuyCourse> buyCourses = null;
		if(mCourseOfMemberCache.containsKey(memberId)){
			buyCourses = mCourseOfMemberCache.get(memberId).courses;
		}
		return buyCourses;
	}
	
	/**
	 * Parses the server JSON and stores it under the member id, replacing any earlier entry; this
	 * cache is never written to disk and clearCourseData empties it.
	 */
	public void saveCourseOfMemberCache(int memberId, String json){
		if(mCourseOfMemberCache.containsKey(memberId)){
			mCourseOfMemberCache.remove(memberId);
		}
		Gson gson = new Gson();
		CourseOfMemberData data = gson.fromJson(json, CourseOfMemberData.class);
		mCourseOfMemberCache.put(memberId, data);
	}
	
	/**
	 * Resets the memory state before deleting the cache file, so isLocalDataReady reports false
	 * afterwards.
	 */
	public void clearCourseData(Context context){
		initEmptyData();
		isHasLocalData = false;
		mCourseOfMemberCache.clear();
		
		String path = FitnessAPI.getAppCacheFolder(context);
		File cache_f = new File(path + COURSE_LIST_FILE);
		if (cache_f.isFile() && cache_f.exists()) {
			cache_f.delete();
		}
	}
}
