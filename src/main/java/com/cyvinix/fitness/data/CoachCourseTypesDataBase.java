/*
 * Keeps the coach's list of course types as one process-wide instance, backed by a JSON cache file
 * in the app cache folder. getInstance creates it with an empty list. loadFromLocal replaces the
 * list from the file, saveDataBase writes server JSON to the file and parses it into memory, and
 * loadFromNetwork only sends the GET through the activity. Reads go by list position or by name,
 * and file work holds the class lock.
 */
package com.cyvinix.fitness.data;

import android.content.Context;

import com.google.gson.Gson;
import com.cyvinix.fitness.BaseActivity;
import com.cyvinix.fitness.util.FitnessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoachCourseTypesDataBase {
	private static final String COURSE_TYPES_CACHE_FILE = "/course_types.txt";
	private static CoachCourseTypesDataBase mInstance = null;
	private Context mContext;
	private CourseTypes mData;

	/**
	 * The first caller's context is kept for every later cache-file lookup; contexts passed later
	 * are ignored.
	 */
	public static CoachCourseTypesDataBase getInstance(Context ctx) {
		synchronized (CoachCourseTypesDataBase.class) {
			if (mInstance == null) {
				mInstance = new CoachCourseTypesDataBase(ctx);
				mInstance.initEmptyData();
			}
			return mInstance;
		}
	}

	private void initEmptyData() {
		mData = new CourseTypes();
		mData.results = new ArrayList<CourseTypes.CourseType>();
	}

	public class CourseTypes {
		public List<CourseType> results;

		public class CourseType {
			String dictDataName;
			int id;
			int dictDataValue;
			String pic;
			String dictName;
			String dictValue;
		}
	}

	private CoachCourseTypesDataBase(Context ctx) {
		mContext = ctx;
	}

	/**
	 * id is used as a list index, not the type's id field: with 3 types, 0 to 2 return an entry
	 * and 3 returns null.
	 */
	public CourseTypes.CourseType getCourseType(int id) {
		CourseTypes.CourseType cType = null;
		if (mData.results.size() > id) {
			cType = mData.results.get(id);
		}
		return cType;
	}
	public String getCourseName(int id) {
		String name = "";
		if (mData.results.size() > id) {
			name = mData.results.get(id).dictDataName;
		}
		return name;
	}

	public int getCourseTypeCount() {
		return mData.results.size();
	}

	/**
	 * Scans every entry without stopping, so if names repeat, the last match's id wins; no match
	 * returns 0.
	 */
	public int queryTypeIdByName(String name) {
		int id = 0;
		for (CourseTypes.CourseType type : mData.results) {
			if (type.dictDataName.equals(name)) {
				id = type.id;
			}
		}
		return id;
	}

	public void loadFromLocal() {
		synchronized (CoachCourseTypesDataBase.class) {
			String path = FitnessAPI.getAppCacheFolder(mContext);
			File cache_f = new File(path + COURSE_TYPES_CACHE_FILE);
			if (!cache_f.exists()) {
				initEmptyData();
			} else {
				Gson gson = new Gson();
				String json = FitnessAPI.loadTextFromFile(cache_f);
				CourseTypes data = gson.fromJson(json, CourseTypes.class);
				mData = data;
			}
		}
	}

	public void saveDataBase(String json) {
		synchronized (CoachCourseTypesDataBase.class) {
			String path = FitnessAPI.getAppCacheFolder(mContext);
			File cache_f = new File(path + COURSE_TYPES_CACHE_FILE);
			try {
				if (!cache_f.exists()) {
					cache_f.createNewFile();
				}
				Gson gson = new Gson();
				FitnessAPI.saveTextToFile(cache_f, json);
				mData = gson.fromJson(json, CourseTypes.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void loadFromNetwork(BaseActivity activity) {
		String url = FitnessAPI.COACH_LOAD_COURSE_TYPES;
		activity.httpRequest_get(url);
	}

}
