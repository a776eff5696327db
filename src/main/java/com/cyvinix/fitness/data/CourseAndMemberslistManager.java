/*
 * Caches, for each course, its enrolled members with their count fields, as one process-wide
 * instance backed by course_members.txt in the app cache folder. loadLocalCoursesMembersData fills
 * memory from the file or resets it to empty. saveLocalCoursesMembers only writes the file, and
 * setLocalCacheDirty deletes the file and empties memory. Queries total or look up counts by
 * course position, by member id, or by member and course id.
 */
package com.cyvinix.fitness.data;

import android.content.Context;

import com.google.gson.Gson;
import com.cyvinix.fitness.util.FitnessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CourseAndMemberslistManager {
	private static volatile CourseAndMemberslistManager mInstance = null;

	private CourseAndMemberslist mData = null;
	private boolean isHasLocalData = false;
	private Context mContext;

	public static class CourseAndMemberslist {
		public List<CourseAndMembers> results;

		public static class CourseAndMembers {
			public String type;
			public int courseId;
			public List<Member> members;

			public static class Member {
				public int id;
				public String name;
				public String MobilePhone;
				public String headPhoto;
				public int courseCount;
				public int number;
			}
		}
	}

	public boolean isLocalDataReady() {
		return isHasLocalData;
	}

	private CourseAndMemberslistManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Double-checked creation under the class lock; the first caller's context is kept for every
	 * later file access, and no file is read yet.
	 */
	public static CourseAndMemberslistManager getInstanceFromLocal(Context ctx) {
		try {
			if (mInstance == null) {
				synchronized (CourseAndMemberslistManager.class) {
					if (mInstance == null) {
						CourseAndMemberslistManager instance = new CourseAndMemberslistManager(ctx);
						instance.initEmptyData();
						mInstance = instance;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mInstance;
	}

	private void initEmptyData() {
		mData = new CourseAndMemberslist();
		mData.results = new ArrayList<CourseAndMemberslist.CourseAndMembers>();
	}

	public int getCourseCount() {
		return (mData.results != null) ? mData.results.size() : 0;
	}

	public List<CourseAndMemberslist.CourseAndMembers> getCourseAndMemberslist() {
		return mData.results;
	}

	/**
	 * pos is a position in results: with 2 courses, a pos of 2 or more returns 0 instead of
	 * throwing.
	 */
	public int getMembersCountOfCourse(int pos) {
		int count = 0;
		if (getCourseCount() > pos) {
			count = mData.results.get(pos).members.size();
		}
		return count;
	}

	/**
	 * Sums each member's number field: members with number 3 and 5 give 8.
	 */
	public static int getTotalLeftCount(CourseAndMemberslist.CourseAndMembers mc) {
		int count = 0;
		for (int i = 0; i < mc.members.size(); i++) {
			count += mc.members.get(i).number;
		}
		return count;
	}

	public static int getTotalCount(CourseAndMemberslist.CourseAndMembers mc) {
		int count = 0;
		for (int i = 0; i < mc.members.size(); i++) {
			count += mc.members.get(i).courseCount;
		}
		return count;
	}

	/**
	 * Adds across every course, so a member found in two courses with number 2 and 4 gets 6.
	 */
	public int getMemberLeftCount(int memberId) {
		int count = 0;
		for (CourseAndMemberslist.CourseAndMembers mc : mData.results) {
			for (CourseAndMemberslist.CourseAndMembers.Member member : mc.members) {
				if (member.id == memberId) {
					count += member.number;
				}
			}
		}
		return count;
	}

	public int getMemberTotalCount(int memberId) {
		int count = 0;
		for (CourseAndMemberslist.CourseAndMembers mc : mData.results) {
			for (CourseAndMemberslist.CourseAndMembers.Member member : mc.members) {
				if (member.id == memberId) {
					count += member.courseCount;
				}
			}
		}
		return count;
	}

	/**
	 * The break leaves only the inner member loop and the outer courses keep being scanned, so if
	 * the pair appears more than once, the last match's number is returned; no match gives 0.
	 */
	public int getMemberLeftCourseCount(int memberId, int courseId) {
		int count = 0;
		for (CourseAndMemberslist.CourseAndMembers mc : mData.results) {
			for (CourseAndMemberslist.CourseAndMembers.Member member : mc.members) {
				if (member.id == memberId && mc.courseId == courseId) {
					count = member.number;
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Same matching as getMemberLeftCourseCount, returning courseCount instead.
	 */
	public int getMemberTotalCourseCount(int memberId, int courseId) {
		int count = 0;
		for (CourseAndMemberslist.CourseAndMembers mc : mData.results) {
			for (CourseAndMemberslist.CourseAndMembers.Member member : mc.members) {
				if (member.id == memberId && mc.courseId == courseId) {
					count = member.courseCount;
					break;
				}
			}
		}
		return count;
	}

	public boolean loadLocalCoursesMembersData() {
		synchronized (CourseAndMemberslistManager.class) {
			loadLocalCoursesMembers();
			return isHasLocalData;
		}
	}

	/**
	 * A missing file also resets memory to empty; otherwise the parsed file replaces mData whole.
	 */
	private void loadLocalCoursesMembers() {
		String path = FitnessAPI.getAppCacheFolder(mContext);
		File cache_f = new File(path + "/course_members.txt");
		if (!cache_f.exists()) {
			initEmptyData();
			isHasLocalData = false;
		} else {
			Gson gson = new Gson();
			String json = FitnessAPI.loadTextFromFile(cache_f);
			CourseAndMemberslist data = gson.fromJson(json,
					CourseAndMemberslist.class);
			isHasLocalData = true;
			mData = data;
		}
	}

	/**
	 * Writes the file only: memory and isHasLocalData stay unchanged until
	 * loadLocalCoursesMembersData reads it back.
	 */
	public void saveLocalCoursesMembers(String json) {
		synchronized (CourseAndMemberslistManager.class) {
			String path = FitnessAPI.getAppCacheFolder(mContext);
			File cache_f = new File(path + "/course_members.txt");
			try {
				if (!cache_f.exists()) {
					cache_f.createNewFile();
				}
				FitnessAPI.saveTextToFile(cache_f, json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the file first and then empties memory, so later loads and counts see no data until
	 * a new save and load.
	 */
	public void setLocalCacheDirty() {
		String path = FitnessAPI.getAppCacheFolder(mContext);
		File cache_f = new File(path + "/course_members.txt");
		if (cache_f.isFile() && cache_f.exists()) {
			cache_f.delete();
		}
		initEmptyData();
		isHasLocalData = false;
	}
}
