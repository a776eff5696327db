/*
 * Holds the current user's profile as one cached instance backed by a JSON string under the key
 * "user" in the default SharedPreferences. getUser loads it lazily; saving writes the JSON and
 * clears the cached instance so the next getUser rereads it. removeUser deletes the entry, after
 * which getUser returns null until a later save. Gson fills the fields by their declared names, so
 * JSON keys must match them exactly.
 */
package com.cyvinix.fitness.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class User {
	private static final String SP_KEY_USER = "user";
	/**
	 * Null means not loaded yet or cleared by a save or remove; getUser then reads the preferences
	 * again.
	 */
	private static volatile User sUser;

	public static final int COACH_NONE = 0;
	public static final int COACH_MALE = 1;
	public static final int COACH_FEMALE = 2;
	
	private int id;
	private String name;
	private String headPhoto;	// main image
	private int age;
	private int sex;
	private String mobilePhone;
	private String area;
	private String photo1;
	private String photo2;
	private String photo3;
	private String photo4;
	private String photo5;
	/**
	 * Default Gson naming keeps the capital letter, so the JSON key must be PhotoNum; the same
	 * holds for CoursePhotoNum.
	 */
	private int 	PhotoNum;	
	
    private int 	maxCourseNum;
    private String 	coursePhoto1;
    private String 	coursePhoto2;
    private String 	coursePhoto3;
    private String 	coursePhoto4;
    private String 	coursePhoto5;
    private int 	CoursePhotoNum;

   
	private String gymName;
	private int 	 gymId;

	/**
	 * Changes only this in-memory object; the next save or remove clears the cached instance, and
	 * getUser then reads the stored copy.
	 */
	public void setHeadPhoto(String strAvatar){
		headPhoto = strAvatar;
	}
	
	public String getName() {
		return name;
	}
	
	public String getHeadPhoto() {
		return headPhoto;
	}
	public String getPhone() {
		return mobilePhone;
	}
	
	public String getLocation() {
		return area;
	}
	
	public int getId() {
		return id;
	}
	
	public int getAge() {
		return age;
	}
	
	public int getGender() {
		return sex;
	}
	public String getGymName() {
		return gymName;
	}
	public void setGender(int gender) {
		this.sex = gender;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setAge(int age) {
		this.age = age;
	}
	
	//----------- for fitness person begin-------
	public String getPhoto1() {
		return photo1;
	}

	
	public String getPhoto2() {
		return photo2;
	}

	
	public String getPhoto3() {
		return photo3;
	}

	
	public String getPhoto4() {
		return photo4;
	}

	
	public String getPhoto5() {
		return photo5;
	}

	public int getPhotoCount() {
		return PhotoNum;
	}

	//----------- for coach begin-------
	
	public String getCoursePhoto1() {
		return coursePhoto1;
	}

	
	public String getCoursePhoto2() {
		return coursePhoto2;
	}

	
	public String getCoursePhoto3() {
		return coursePhoto3;
	}

	
	public String getCoursePhoto4() {
		return coursePhoto4;
	}

	
	public String getCoursePhoto5() {
		return coursePhoto5;
	}
	
	
	public int getCoursePhotoCount() {
		return CoursePhotoNum;
	}
	
	/**
	 * Returns the first of photo1 to photo5 that is non-null and non-empty; with photo1 empty and
	 * photo2 "a.jpg" it gives "a.jpg", and with none set an empty string.
	 */
	public String getFirstPersonPhoto() {
		String result="";
		
		if (null!=photo1 && photo1.length()>0)
			result = photo1;
		else if (null!=photo2 && photo2.length()>0)
			result = photo2;
		else if (null!=photo3 && photo3.length()>0)
			result = photo3;
		else if (null!=photo4 && photo4.length()>0)
			result = photo4;
		else if (null!=photo5 && photo5.length()>0)
			result = photo5;
		
		return result;
		}
	
	/**
	 * Same order and fallback as getFirstPersonPhoto, over the course photos.
	 */
	public String getFirstCoursePhoto() {
		String result="";
		
		if (null!=coursePhoto1 && coursePhoto1.length()>0)
			result = coursePhoto1;
		else if (null!=coursePhoto2 && coursePhoto2.length()>0)
			result = coursePhoto2;
		else if (null!=coursePhoto3 && coursePhoto3.length()>0)
			result = coursePhoto3;
		else if (null!=coursePhoto4 && coursePhoto4.length()>0)
			result = coursePhoto4;
		else if (null!=coursePhoto5 && coursePhoto5.length()>0)
			result = coursePhoto5;
		
		return result;
	}

	public int getMaxCourseNum() {
		return maxCourseNum;
	}
	private static void updateLocation(Context context,String location) {
		User user = User.getUser(context);
		user.area = location;
		User.saveUser(context, user);
	}
	
	private User() {
	}
	
	/**
	 * Returns null while nothing is stored, and then rereads the preferences on each call.
	 */
	public static User getUser(Context context) {
		if (sUser == null) {
			synchronized (User.class) {
				if (sUser == null) {
					sUser = loadUser(context);
				}
			}
		}
		
		return sUser;
	}	
	
	/**
	 * Turns the object into JSON text and lets Gson fill a User from it, dropping keys without a
	 * matching field, then stores that user.
	 */
	public static void saveUser(Context context,JsonObject o_result){
		User user = new User();
		Gson gson = new Gson();
		String json = o_result.toString();
		user = gson.fromJson(json, User.class);
		saveUser(context, user);
	}
	
	
	/**
	 * commit writes synchronously before the cached instance is cleared, so the next getUser reads
	 * the new JSON.
	 */
	private static void saveUser(Context context, User user) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		
		Gson gson = new Gson();
		String json = gson.toJson(user);
		editor.putString(SP_KEY_USER, json);
		editor.commit();
		
		synchronized (User.class) {
			sUser = null;
		}
	}
	
	public static void removeUser(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.remove(SP_KEY_USER);
		editor.commit();
		
		synchronized (User.class) {
			sUser = null;
		}
	}
	
	/**
	 * Null when the preferences hold no user entry.
	 */
	private static User loadUser(Context context) {
		User user = null;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		String json = sp.getString(SP_KEY_USER, null);
		if (json != null) {
			user = gson.fromJson(json, User.class);
		} 
 
		return user;
	}
}
