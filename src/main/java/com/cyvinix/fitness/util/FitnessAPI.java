/*
 * Static helpers shared by the coach app. Endpoint URLs are built on one base address, and there
 * are names of the server's result fields, text file I/O, calendar and display-time formatting,
 * and bitmap scaling and cropping. The cache helpers share one folder layout: a root folder with a
 * "thumbnail" subfolder. createAppCache creates both. saveThumbImageToCache writes into the
 * subfolder, and getFilePathFromUri maps a URI's last segment back into it. clearAppTextCache
 * resets the data managers and deletes only the root's plain files, so the thumbnails survive.
 */
package com.cyvinix.fitness.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import com.cyvinix.fitness.data.CoachCoursesManager;
import com.cyvinix.fitness.data.CourseAndMemberslistManager;
import com.cyvinix.fitness.data.LocalAppointmentManager;
import com.cyvinix.fitness.data.StudentsManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class FitnessAPI {
	/**
	 * Charset name handed to InputStreamReader in loadTextFromFile.
	 */
	public static final String encoding = "UTF8";
	// the backend's address; the system property fitness.server points it at another server
	public static final String BASE_URL = System.getProperty("fitness.server", "http://203.0.113.10:8080/lovegym/mobile");
	/**
	 * Every endpoint constant is concatenated once, at class initialisation, so the system
	 * property must be set before this class is first used.
	 */
	public static final String GET_VCODE_URL = BASE_URL + "/captcha";
	public static final String LOGIN_URL = BASE_URL + "/coach/login";
	public static final String COACH_INFO = BASE_URL + "/coach/info";
	public static final String APPOINTMENT_COACH_DELETE = BASE_URL + "/coach/deleteBespeak";
	public static final String APPOINTMENT_COACH_SIGN_IN = BASE_URL + "/coach/confirm";
	public static final String LOGOUT_URL = BASE_URL + "/coach/logout";
	public static final String COACH_LOAD_COURSE_TYPES = BASE_URL + "/coach/listCourseTypes";
	public static final String COACH_UPLOAD_HEAD = BASE_URL + "/coach/uploadHeadPhoto";
	public static final String COACH_UPLOAD_PERSONAL_PHOTO = BASE_URL + "/coach/uploadPersonalPhoto";
	public static final String COACH_UPLOAD_COURSE_PHOTO = BASE_URL + "/coach/uploadCoursePhoto";

	public static final String COACH_DELETE_PHOTOS = BASE_URL + "/coach/deletePhotos";
	public static final String COACH_DELETE_PERSONAL_PHOTO = BASE_URL + "/coach/deletePhoto";
	public static final String COACH_DELETE_COURSE_PHOTO = BASE_URL + "/coach/deleteCoursePhoto";

	public static final String CHANGE_COACH_NAME = BASE_URL + "/coach/setName";
	public static final String CHANGE_COACH_SEX = BASE_URL + "/coach/setSex";
	public static final String CHANGE_COACH_AGE = BASE_URL + "/coach/setAge";
	public static final String CHANGE_COACH_MAX_COUNT = BASE_URL + "/coach/setMaxNumber";
	public static final String CHANGE_COACH_LOCATION = BASE_URL + "/coach/setArea";
	public static final String CHANGE_COACH_AREA = BASE_URL +"/coach/setArea";
	public static final String COACH_BIND_PHONE = BASE_URL + "/coach/bindingPhone";
	
	public static final String LIST_COURSE_ALL_MEMBERS = BASE_URL + "/coach/listMembers";
	
	public static final String CREATE_APPOINTMENT = BASE_URL + "/coach/createBespeak";
	public static final String MODIFY_APPOINTMENT = BASE_URL + "/coach/modifyBespeak";
	public static final String NEW_COURSE_URL = BASE_URL + "/coach/createCourse";
	public static final String EDIT_COURSE_URL = BASE_URL + "/coach/modifyCourse";
	public static final String DELETE_COURSE_URL = BASE_URL + "/coach/deleteCourse";
	public static final String LIST_COURSE_URL = BASE_URL + "/coach/listCourse";
	public static final String LIST_COURSE_MEMBER_URL = BASE_URL + "/coach/listCourseAndMembers";
	public static final String LIST_COURSE_APPOINT_URL = BASE_URL + "/coach/listBespeak";
	public static final String LIST_MEMBER_BY_COURSE = BASE_URL + "/coach/listMember";
	public static final String LIST_COURSE_BY_MEMBER = BASE_URL + "/coach/listBuyCourse";
	
	/**
	 * Field names and codes read from server replies. A reply counts as success when RESULT_CODE
	 * holds RESULT_CODE_OK.
	 */
	public static final String RESULT_CODE = "rescode";
	public static final String RESULT_CODE_ERROR = "00001";
	public static final String RESULT_CODE_OK = "00000";
	
	public static final String RESULT_MESSAGE = "resmsg";
	
	public static final String RESULT_USER_ID = "id";
	public static final String RESULT_USER_PHONE = "mobilePhone";
	public static final String RESULT_USER_NAME = "name";
	public static final String RESULT_USER_AVATAR = "headPhoto";
	public static final String RESULT_USER_LOCATION = "area";
	public static final String RESULT_USER_GENDER = "sex";
	public static final String RESULT_USER_AGE = "age";
	
	/**
	 * Starts with a slash so it can be appended directly to a folder path.
	 */
	public static final String COACH_COURSES = "/coaches.txt";
	public static final String ABOUT_US_URL = "http://www.baidu.com";
	public static final String COACH_LIST_NEW_MESSAGE = BASE_URL + "/coach/listNewMsg";
	
	/**
	 * When set, both cache-folder methods return fixed external paths instead of the app's
	 * internal files directory.
	 */
	private static boolean test_mode = false;
	public static boolean image_test = true;
	public static boolean free_mode = true;

	public static final int COMPRESS_STR_LENGTH = 6;

	/**
	 * Uri.encode escapes the arguments so characters such as '+' or '&' cannot split the query
	 * string.
	 */
	public static String getVCodeUrl(String phone) {
		return GET_VCODE_URL + "?phone=" + Uri.encode(phone);
	}
	
	public static String getLoginUrl(String phone, String vcode) {
		return LOGIN_URL + "?phone=" + Uri.encode(phone) + "&vcode=" + Uri.encode(vcode);
	}
	
	/**
	 * No encoding needed because an int renders as digits and an optional minus sign only.
	 */
	public static String getLogoutUrl(int id) {
		return LOGOUT_URL + "?id=" + Integer.toString(id);
	}

	/**
	 * Lines are joined with no separator, so "a\nb" comes back as "ab". On a missing file or read
	 * error it returns whatever was read so far, which is "" if nothing was read.
	 */
	public static String loadTextFromFile(File file) {
		String str = "";
		try (InputStreamReader read = new InputStreamReader(new FileInputStream(file),
					encoding)) {
			String lineTxt = "";
			BufferedReader bufferedReader = new BufferedReader(read);
			while ((lineTxt = bufferedReader.readLine()) != null) {
				str += lineTxt;
			}
			return str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * PrintWriter creates or truncates the file. If it cannot be opened, nothing is written and
	 * the error is only printed.
	 */
	public static void saveTextToFile(File fp, String str) {
		try {
			PrintWriter pfp = new PrintWriter(fp);
			pfp.print(str);
			pfp.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static int getYear(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int   year   =   cal.get(Calendar.YEAR);//获取年   
		return year;
	}
	
	/**
	 * Calendar.MONTH counts from 0, so January gives 0 + 1 = 1.
	 */
	public static int getMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH)+1;
		return month;
	}
	
	public static int getDay(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DATE);
		return day;
	}
	
	/**
	 * Pads one-digit values to two characters: 7 becomes "07" and 12 stays "12".
	 */
	public static String integer2Str(int v) {
		String dv;
		if (v < 10) {
			dv = "0"+v;
		} else {
			dv = ""+v;
		}
		return dv;
	}
	
	/**
	 * Two lines, the start time and the same minute one hour later, e.g. 9:05 gives
	 * "09:05\n10:05". Fields come from the default time zone.
	 */
	public static String getDisplayTimeStr(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int mini = cal.get(Calendar.MINUTE);
		
		return integer2Str(hour) + ":" + integer2Str(mini) + "\n" + integer2Str(hour+1) + ":" + integer2Str(mini);
	}
	
	/**
	 * mkdir creates one level only, so the root must be made first for the thumbnail subfolder,
	 * which lies inside it in both modes, to be created.
	 */
	public static void createAppCache(Context context) {
		String folder = getAppCacheFolder(context);
		File file = new File(folder);
		if(!file.exists()&&!file.isDirectory()){       
		    file.mkdir();
		}   
		
		File filei = new File(getThumbCacheFolder(context));
		if(!filei.exists()&&!filei.isDirectory()){       
		    filei.mkdir();
		} 
	}
	
	/**
	 * The managers are reset before the root's files are removed. Subdirectories and their
	 * contents, the thumbnail folder included, are skipped by the loop.
	 */
	public static void clearAppTextCache(Context context) {
		LocalAppointmentManager lapm = LocalAppointmentManager.instance(context);
		lapm.clearAllData();
		
		CoachCoursesManager cM = CoachCoursesManager.getInstanceFromLocal(context);
		cM.clearCourseData(context);
		
		CourseAndMemberslistManager cMm = CourseAndMemberslistManager.getInstanceFromLocal(context);
		cMm.setLocalCacheDirty();
		StudentsManager sM = StudentsManager.instance(context);
		sM.clearLocalData(context);
		
		String folder = getAppCacheFolder(context);
		File root = new File(folder);
		if(root.exists()) {
			File[] files = root.listFiles();
			// listFiles gives null when the path cannot be listed, so the method stops there.
			if (files == null) {
				return;
			}
			for ( File file : files ) {
				if( !file.isDirectory() ) {
		        	file.delete();
		        } 
			}
		}
	}
	
	public static String getAppCacheFolder(Context context) {
		String path;
		File dir = context.getFilesDir();
		if (test_mode) {
			path = "/sdcard/gymCoach";
		} else {
			path =  dir.getAbsolutePath();
		}
		return path;
	}
	public static String getThumbCacheFolder(Context context) {
		String path;
		File dir = context.getFilesDir();
		if (test_mode) {
			path = "/sdcard/gymCoach/thumbnail";
		} else {
			path = dir.getAbsolutePath() + "/thumbnail";
		}
		return path;
	}
	
	/**
	 * Scales each axis on its own to exactly w×h, ignoring aspect ratio. "jpeg"/"jpg" give JPEG,
	 * "png" gives PNG, and any other extension, including upper-case ones, gives JPEG. Any failure
	 * is printed and leaves no file.
	 */
	public static void saveThumbImageToCache(Context context, Bitmap bm, int w, int h, String name) {
		try {
			String path = getThumbCacheFolder(context);
				int width = bm.getWidth();
				int height = bm.getHeight();
				float scaleWidth = ((float) w) / width;
				float scaleHeight = ((float) h) / height;

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);

				Bitmap resizedBitmap = Bitmap.createBitmap(bm, 
						0, 0, width, height, matrix, true);
				
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				String ext = getFileExternalName(name);
				if (ext.equals("jpeg") || ext.equals("jpg")) {
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				} else if (ext.equals("png")) {
					resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				} else {
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				}
				byte[] tbba = baos.toByteArray();//将bitmap转一份到byte数组  
				// The encoded bytes are already in tbba, so the scaled bitmap can be released
				// before the file write.
				resizedBitmap.recycle();
				// The stored name is the key that getFilePathFromUri later rebuilds from a URI's
				// last segment.
				File file = new File(path + "/" + name);
				try (FileOutputStream   fops   =   new   FileOutputStream(file)) {
					fops.write(tbba);
					fops.flush();
				}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a null bitmap or a non-positive edge. If either side is not larger than
	 * edgeLength, it returns the input bitmap itself, unscaled.
	 */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        if(null == bitmap || edgeLength <= 0) {
            return null;
        }
         
        Bitmap result = bitmap;
        int widthOrg = bitmap.getWidth();
        int heightOrg = bitmap.getHeight();
         
        if(widthOrg > edgeLength && heightOrg > edgeLength) {
            //压缩到一个最小长度是edgeLength的bitmap
            int longerEdge = (int)(edgeLength * Math.max(widthOrg, heightOrg) / Math.min(widthOrg, heightOrg));
            int scaledWidth = widthOrg > heightOrg ? longerEdge : edgeLength;
            int scaledHeight = widthOrg > heightOrg ? edgeLength : longerEdge;
            
            //从图中截取正中间的正方形部分。
            int xTopLeft = (scaledWidth - edgeLength) / 2;
            int yTopLeft = (scaledHeight - edgeLength) / 2;
            
            Bitmap scaledBitmap;
             
                try{
                    scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    result = Bitmap.createBitmap(scaledBitmap, xTopLeft, yTopLeft, edgeLength, edgeLength);
                    // Only the intermediate copy is recycled; the caller's bitmap is left alone.
                    scaledBitmap.recycle();
                }catch(Exception e){
                    result = null;
                }
        }
         
        return result;
    }
	/**
	 * Cuts the largest centred square without scaling: 300×200 gives side 200 at x = 50, y = 0,
	 * and 200×300 gives x = 0, y = 50.
	 */
	public static Bitmap imageCrop(Bitmap bitmap) { 
	        int w = bitmap.getWidth(); // 得到图片的宽，高 
	        int h = bitmap.getHeight(); 
	        
	        int retX, retY; 
	        int wh; 

	        if (w > h) { 
	           wh = h; 
	        } else { 
	           wh = w; 
	        } 

	        if (w > h) { 
	          retX = (w - h)/2; 
	        } else { 
	          retX = 0; 
	        } 

	        if (w > h) { 
	         retY = 0; 
	        } else { 
	         retY = (h - w)/2; 
	        } 

	        return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false); 
	    }
		
	 /**
	  * pixels is the corner radius. The opaque rounded rectangle acts as a mask, and SRC_IN then
	  * keeps the source pixels only where the mask is drawn, so the corners stay transparent.
	  */
	 public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int pixels) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only the colour's full alpha matters; its RGB never shows after SRC_IN.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
			
	 }
	
	/**
	 * Scales uniformly so the longer side (max true) or the shorter side (max false) equals size.
	 * With 1000×500 and size 250, max gives a scale of 0.25 and 250×125, while the shorter side
	 * gives a scale of 0.5 and 500×250. It returns null on failure.
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int size, boolean max) {
		  Bitmap resizedBitmap = null;
		  try{
			 int width = bitmap.getWidth();
			 int height = bitmap.getHeight();
			 int len = 0;
			 if (max) {
				 if (width > height) {
					 len = width;
				 } else {
					 len = height;
				 }
			 } else {
				 if (width < height) {
					 len = width;
				 } else {
					 len = height;
				 }
			 }
				  
			 float scaleLength = ((float) size) / len;

			 Matrix matrix = new Matrix();
			 matrix.postScale(scaleLength, scaleLength);

			 resizedBitmap = Bitmap.createBitmap(bitmap, 
								0, 0, width, height, matrix, true);
		  }catch(Exception e){
		    	e.printStackTrace();
		  }
			 return resizedBitmap;
	  }
	
	/**
	 * The first decode only fills in the image bounds, without allocating pixels. The second
	 * decodes at a reduced sample.
	 */
	public static Bitmap getResizeImageFromFile(String path, int size, boolean max)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 获取这个图片的宽和高  
		BitmapFactory.decodeFile(path, options); 
		int width = options.outWidth;
		int height = options.outHeight;
		int len = 0;
		if (max) {
			 if (width > height) {
				 len = width;
			 } else {
				 len = height;
			 }
		 } else {
			 if (width < height) {
				 len = width;
			 } else {
				 len = height;
			 }
		 }
		options.outWidth = width*size/len;
		options.outHeight = height*size/len;
		// outWidth and outHeight are only read back by the decoder; the sample size scales it down
		options.inSampleSize = len/size;
		options.inJustDecodeBounds = false;

	  // 重新读入图片  
	  return BitmapFactory.decodeFile(path, options); 
	}
	
	/**
	 * Same per-axis stretch as in saveThumbImageToCache, but it returns the bitmap, or null on
	 * failure.
	 */
	public static Bitmap resizeImage(Bitmap bitmap,int w, int h) {
			 Bitmap resizedBitmap = null;
			 try{
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					float scaleWidth = ((float) w) / width;
					float scaleHeight = ((float) h) / height;

					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);

					  resizedBitmap = Bitmap.createBitmap(bitmap, 
							  0, 0, width, height, matrix, true);
					
			  }catch(Exception e){
			    	e.printStackTrace();
				    	
			  }
			  return resizedBitmap;
	}
	
	/**
	 * Options that decode every inSampleSize-th pixel on each axis. System.gc is called as a hint
	 * before the new allocation.
	 */
	private static BitmapFactory.Options getBitmapOption(int inSampleSize){    
		   System.gc();      
		   BitmapFactory.Options options=new BitmapFactory.Options();    
		   options.inPurgeable=true;    
		   options.inSampleSize=inSampleSize;    
		   return options;    
	 }   
	public static Bitmap getBitmapFromFile(String path) {   
		   Bitmap bt=null;   
		   File file=new File(path);   
		    try (FileInputStream fis=new FileInputStream(file)) {   
		     // available() stands in for the file's byte count when picking the sample size.
		     int size=fis.available();   
		     BitmapFactory.Options opt=getBitmapOption(1);   
		     // The limits are half-open: exactly 512 KB still decodes at full size, and a 3 MB
		     // file uses 8, so each side is decoded at one eighth. The method returns null on any
		     // error.
		     if(size > (1024 * 512) && size<1024*1024)    
			     opt=getBitmapOption(2);   
		     else if(size>=1024*1024 && size<1024*1024*2)    
			     opt=getBitmapOption(4);   
		     else if(size>=1024*1024*2 && size<1024*1024*4)    
			     opt=getBitmapOption(8);     
		     else if(size>=1024*1024*4 && size<1024*1024*8)    
			     opt=getBitmapOption(16);    
		     else if(size>=1024*1024*8)    
			     opt=getBitmapOption(32);    
		     bt= BitmapFactory.decodeFile(path, opt);   
		        
		    } catch (Exception e) {   
		     e.printStackTrace();   
		    }     
		   return bt;   
	 }   
	
	 /**
	  * Returns the text after the last '/': "a/b/c.jpg" gives "c.jpg". split drops trailing empty
	  * parts, so "a/b/" gives "b", and "/" yields no parts and gives "".
	  */
	 public static String getFileNameFromUri(String uri) {
		 String fileName = "";
		 String[] items = uri.split("/");
		 if (items.length > 0) {
			 fileName = items[items.length - 1];
		 }
		 return fileName;
	 }
	 
	/**
	 * Builds the thumbnail-cache path where saveThumbImageToCache stored a file of that name.
	 */
	public static String getFilePathFromUri(Context context, String uri) {

		 String name = getFileNameFromUri(uri);
		 String path = getThumbCacheFolder(context) + "/" + name;
		 return path;
		
	 }
	
	/**
	 * Returns the text after the last dot, case kept: "x.JPG" gives "JPG", and a name without a
	 * dot comes back whole.
	 */
	public static String getFileExternalName(String fileName) {
		 String ext = "";
		 String[] items = fileName.split("\\.");
		 if (items.length > 0) {
			 ext = items[items.length - 1];
		 }
		 return ext;
	}
	
	/**
	 * A negative l selects COMPRESS_STR_LENGTH. Text longer than trackSize + 3 keeps trackSize - 1
	 * characters plus "...", so an 11-character string with l = -1 (11 > 9) becomes its first 5
	 * characters followed by "...". Shorter text is returned unchanged.
	 */
	public static String getCompressStr(String detail, int l) {
		int trackSize = l >= 0 ? l : COMPRESS_STR_LENGTH;
		String shortened;
		if (detail.length() > (trackSize + 3)) {
			char[] buf = new char[trackSize - 1];
			detail.getChars(0, trackSize - 1, buf, 0);
			shortened = new String(buf);
			shortened += "...";
		} else {
			shortened = detail;
		}
		return shortened;
	}

}
