/*
 * Opens the app's screens with plain explicit intents and turns images into round or
 * round-cornered bitmaps and drawables. The screen launchers add no flags and start the activity
 * from whatever context they are given. Only the appointment editor receives an extra. The image
 * helpers decode a file when given a path, resize it to a square, and hand it to RoundImage or
 * FitnessAPI for the rounding. They return null when the file cannot be decoded.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyvinix.fitness.data.Appointment;
import com.cyvinix.fitness.util.FitnessAPI;

public class ActivityUtil {

	static public void startMainActivity(Context context){

		// No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity; Android refuses
		// to start an activity from a non-activity context without that flag.
		Intent it = new Intent(context,MainActivity.class);
		context.startActivity(it);
	}

	public static void launchMessageListActivity(Context context){

		Intent it = new Intent(context, MessageListActivity.class);
		context.startActivity(it);
	}

	public static void launchCoachAlbumListActivity(Context context){

		Intent it = new Intent(context, CoachAlbumListActivity.class);
		context.startActivity(it);
	}

	public static void launchCourseSettingsActivity(Context context){

		Intent it = new Intent(context, CourseSettingsActivity.class);
		context.startActivity(it);
	}

	public static void startLoginActivity(Context context){

		Intent loginIntent = new Intent(context, LoginActivity.class);
		context.startActivity(loginIntent);
	}
	
	/**
	 * Opens the same CourseSettingsActivity as launchCourseSettingsActivity.
	 */
	public static void startClassSettingsActivity(Context context) {
		
		Intent intent = new Intent(context,CourseSettingsActivity.class);
		context.startActivity(intent);
	}
	
	public static void startCoachMyResumeActivity(Context context) {
		
		Intent intent = new Intent(context,CoachMyResumeActivity.class);
		context.startActivity(intent);
	}
	
	public static void startBindingPhoneActivity(Context context) {
		
		Intent intent = new Intent(context,BindingPhoneActivity.class);
		context.startActivity(intent);
	}
	
	public static void startCoachEditAppointmentActivity(Context context, Appointment appt) {
		
		Intent intent = new Intent(context, CoachEditAppointmentActivity.class);
		// appt must not be null; its id travels under the CoachEditAppointmentActivity.APPT_ID
		// key.
		intent.putExtra(CoachEditAppointmentActivity.APPT_ID, appt.getId());
		context.startActivity(intent);
	}
	
	public static void startCoachEditAppointmentActivity(Context context) {
		
		Intent intent = new Intent(context, CoachEditAppointmentActivity.class);
		// Sends -1 under the same APPT_ID key in place of a real appointment id.
		intent.putExtra(CoachEditAppointmentActivity.APPT_ID, -1);
		context.startActivity(intent);
	}
	
	public static Drawable getRoundImage(Context context, int drawable_ResId, int radius) {
	
		Bitmap bmp = RoundImage.getRoundImage(context, drawable_ResId, radius);
		// Passing the resources lets the drawable take the screen's density into account.
		Drawable drawable = new BitmapDrawable(context.getResources(), bmp);
		return drawable;
	}

	public static Bitmap getRoundImage(Context context, Bitmap bmp, int radius) {
		
		return RoundImage.getRoundImage(context, bmp, radius);
	}

	public static Drawable getRoundImage( Context context, String path, int radius) {

		Bitmap imageBitmap = BitmapFactory.decodeFile(path);
		Drawable result_dw = null;
		if (imageBitmap != null) {
		
		// The decoded file is first scaled to a square whose side is the diameter before rounding,
		// so radius 40 gives 80 by 80.
		Bitmap tb_map = FitnessAPI.resizeImage(imageBitmap, radius*2, radius*2);
		Bitmap result_bm = RoundImage.getRoundImage(context, tb_map, radius);
		// Unlike the resource overload, this constructor gets no Resources, so the drawable is not
		// scaled for screen density.
		result_dw = new BitmapDrawable(result_bm); 
		}
		return result_dw;
	}
	
	public static Drawable getRoundCornerImage( Context context, String path, int width) {

		Bitmap imageBitmap = BitmapFactory.decodeFile(path);
		Drawable result_dw = null;
		if (imageBitmap != null) {
		
		Bitmap tb_map = FitnessAPI.resizeImage(imageBitmap, width, width);
		// The corner argument is a quarter of the side: width 120 gives a 120 by 120 image with 30
		// passed as the corner value.
		Bitmap result_bm = FitnessAPI.getRoundCornerBitmap(tb_map, width/4);
		result_dw = new BitmapDrawable(result_bm); 
		}
		return result_dw;
	}
	
	/**
	 * Same steps as the Context overload, but returns the bitmap itself, or null when the file
	 * cannot be decoded.
	 */
	public static Bitmap getRoundCornerImage(String path, int width) {

		Bitmap imageBitmap = BitmapFactory.decodeFile(path);
		Bitmap result_bm = null;
		if (imageBitmap != null) {
		
			Bitmap tb_map = FitnessAPI.resizeImage(imageBitmap, width, width);
			result_bm = FitnessAPI.getRoundCornerBitmap(tb_map, width/4);
		}
		return result_bm;
	}
	
	/**
	 * Works on a bitmap already in memory; the context is not used, and a null bitmap yields null.
	 */
	public static Bitmap getRoundCornerImage(Context context, Bitmap imageBitmap, int width) {

		Bitmap result_bm = null;
		if (imageBitmap != null) {
		
			Bitmap tb_map = FitnessAPI.resizeImage(imageBitmap, width, width);
			result_bm = FitnessAPI.getRoundCornerBitmap(tb_map, width/4);
		}
		return result_bm;
	}
}
