/*
 * Keeps each month's appointments in memory under the key year*100+month, filled either from that
 * month's text file in the app cache folder or from JSON passed to the save methods. Load and save
 * build the same file name and parse with the same date format. setMonthApptsDirty drops both the
 * table entry and the file, so a following load reports no local data. The month, day and id
 * queries read only the table, so a month must be loaded or saved before its appointments can be
 * found.
 */
package com.cyvinix.fitness.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyvinix.fitness.util.FitnessAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class LocalAppointmentManager {
	private Context mContext=null;
	private Hashtable<Integer, AppointmentListData> mAppointmentData;
	
	/**
	 * One instance for the whole process; volatile so the double-checked creation in instance()
	 * publishes a fully built object.
	 */
	private static volatile LocalAppointmentManager mApM = null;
    private LocalAppointmentManager(Context context){
    	mContext = context;
    	mAppointmentData = new Hashtable<Integer, AppointmentListData>();
    }
    /**
     * Only the context from the first call is kept; later calls return the existing manager and
     * ignore theirs.
     */
    public static LocalAppointmentManager instance(Context context) {
    	if(mApM==null) {
    		synchronized(LocalAppointmentManager.class) {
    			if(mApM==null) {
    				mApM = new LocalAppointmentManager(context);
    			}
    		}
    	}
        return mApM;
    }	
	public boolean loadLocalMonthAppointments(Date date){
		int year = FitnessAPI.getYear(date);
		int month = FitnessAPI.getMonth(date);
		return loadLocalMonthAppointments(year, month);
	}
	
	/**
	 * Reads the month's file, parses it and stores the result under its key, replacing any earlier
	 * entry; returns false only when the file is absent.
	 */
	public boolean loadLocalMonthAppointments(int year, int month){
		boolean isHasLocalData=true;
		synchronized(LocalAppointmentManager.class) {
		// Load my appointments data from local cache file
		String path=FitnessAPI.getAppCacheFolder(mContext);
		String pAppt;
		try {
			
			// Pads the month to two digits, so March 2024 maps to 202403.txt and November 2024 to
			// 202411.txt, the same names the save and dirty methods build.
			if(month<10){
				pAppt = (path+"/"+year+""+0+""+month+".txt");
			}
			else{
				pAppt = (path+"/"+year+""+month+".txt");
			}
			
			File fAppt = new File(pAppt);
			if (!fAppt.exists()) {
				isHasLocalData = false;
			} 
			else {
				Gson gson = new GsonBuilder()
		        .setDateFormat("yyyy-MM-dd HH:mm:ss")
		        .create();
				String json = FitnessAPI.loadTextFromFile(fAppt);
				AppointmentListData data = gson.fromJson(json, AppointmentListData.class);
				// Cache it
				int key = year*100+month;
				if(mAppointmentData.containsKey(key)){
					mAppointmentData.remove(key);
				}

				mAppointmentData.put(key, data);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		}
		return isHasLocalData;
	}

	public void saveLocalMonthAppointments(String json, Date date){
		int year = FitnessAPI.getYear(date);
		int month = FitnessAPI.getMonth(date);
		saveLocalMonthAppointments(json, year, month);
	}
	
	/**
	 * The JSON is parsed before the file is created, cached or written. Malformed JSON throws, and
	 * empty or null text parses to nothing, before these steps, so the old cache entry and file
	 * content stay.
	 */
	public void saveLocalMonthAppointments(String json, int year,int month){
		synchronized(LocalAppointmentManager.class) {
			try{
				String path=FitnessAPI.getAppCacheFolder(mContext);
				String pAppt;
				if(month<10){
					pAppt = (path+"/"+year+""+0+""+month+".txt");
				}
				else{
					pAppt = (path+"/"+year+""+month+".txt");
				}
				
				File fAppt = new File(pAppt);

		        Gson gson = new GsonBuilder()
		        .setDateFormat("yyyy-MM-dd HH:mm:ss")
		        .create();
		        AppointmentListData mData = gson.fromJson(json, AppointmentListData.class);
		        if (mData == null) {
		        	return;
		        }
				if (!fAppt.exists()) {
					fAppt.createNewFile();
				}
		        
				int key = year*100+month;
				if(mAppointmentData.containsKey(key)){
					mAppointmentData.remove(key);
				}
		        mAppointmentData.put(key,mData);//把数据加入哈希表中
		        
		        // The caller's text is written unchanged, not re-serialized from mData, so the
		        // file holds exactly what was just parsed.
		        FitnessAPI.saveTextToFile(fAppt, json);//写入文件
		        

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Forgets one month in memory and on disk, so the next loadLocalMonthAppointments for it
	 * returns false.
	 */
	public void setMonthApptsDirty(Date date){
		int year = FitnessAPI.getYear(date);
		int month = FitnessAPI.getMonth(date);
		
		//清空哈希表对应的键值
		int key = year*100+month;
		if(mAppointmentData.containsKey(key)){
			mAppointmentData.remove(key);
		}
		
		//清空对应的文件
		String path=FitnessAPI.getAppCacheFolder(mContext);
		String pAppt;
		if(month<10){
			pAppt = (path+"/"+year+""+0+""+month+".txt");
		}
		else{
			pAppt = (path+"/"+year+""+month+".txt");
		}
		File fAppt = new File(pAppt);
		if (fAppt.isFile() && fAppt.exists()) {
			fAppt.delete();
		}
		
	}
	
	/**
	 * Empties only the in-memory table; month files stay, so later loads refill it.
	 */
	public void clearAllData(){
		if(mAppointmentData != null){
			mAppointmentData.clear();
		}	
	}
	
	/**
	 * Returns the cached list itself rather than a copy, so changes to it change the cache; an
	 * uncached month gives a new empty list.
	 */
	public List<Appointment> getAppointmentsPerMonth(int year, int month){
		List<Appointment> apList = new ArrayList<Appointment>();
		int key = year*100+month;
		if(mAppointmentData.containsKey(key)){
			apList = mAppointmentData.get(key).bespeaks;
		}
		return apList;
	}


	/**
	 * Keeps only appointments whose bespeak time falls on the given year, month and day, in a new
	 * list; an uncached month or one with no list gives an empty result.
	 */
	public List<Appointment> getAppointmentsPerDay(int year, int month,int day){
		List<Appointment> apList = new ArrayList<Appointment>();
		List<Appointment> dayList = new ArrayList<Appointment>();
		
		synchronized(LocalAppointmentManager.class) {
			int key = year*100+month;
			if(mAppointmentData.containsKey(key) && mAppointmentData.get(key).bespeaks != null){
				apList = mAppointmentData.get(key).bespeaks;
			}
			for (Appointment ma : apList) {
	            //Select the day by the bespeaktime
				Date mDate = ma.getBespeakTime();
	            if (FitnessAPI.getYear(mDate) == year && FitnessAPI.getMonth(mDate) == month && FitnessAPI.getDay(mDate) == day) {
	            	dayList.add(ma);
	            }
	        }
			return dayList;
		}
	}
	
	/**
	 * Splits the date with the same FitnessAPI getters used for the table key, then filters as the
	 * other overload does.
	 */
	public List<Appointment> getAppointmentsPerDay(Date date){
		List<Appointment> apList = new ArrayList<Appointment>();
		List<Appointment> dayList = new ArrayList<Appointment>();
		
		int year = FitnessAPI.getYear(date);
		int month = FitnessAPI.getMonth(date);
		int day =FitnessAPI.getDay(date);
		
		synchronized(LocalAppointmentManager.class) {
			int key = year*100+month;
			if(mAppointmentData.containsKey(key) && mAppointmentData.get(key).bespeaks != null){
				apList = mAppointmentData.get(key).bespeaks;
			}
			for (Appointment ma : apList) {
	            //Select the day by the bespeaktime
				Date mDate = ma.getBespeakTime();
	            if (FitnessAPI.getYear(mDate) == year && FitnessAPI.getMonth(mDate) == month && FitnessAPI.getDay(mDate) == day) {
	            	dayList.add(ma);
	            }
	        }
			return dayList;
		}
	}

	/**
	 * Scans every cached month; the break leaves only the inner loop, so if an id appears in more
	 * than one month the match from the month visited last is returned. Gives null when no month
	 * holds the id.
	 */
	public Appointment queryAppointmentById(int id){
		Appointment appt = null;
		Set<Integer> keys = mAppointmentData.keySet();
		for (Integer key : keys) {
			List<Appointment> apList = mAppointmentData.get(key).bespeaks;
			if (apList == null) {
				continue;
			}
			for (Appointment ap : apList){
				if(ap.getId() == id){
					appt = ap;
					break;
				}
			}
		}
		return appt;
	}
	

	/**
	 * Gson target for one month's JSON, whose bespeaks array becomes the appointment list.
	 */
	public static class AppointmentListData {
		public List<Appointment> bespeaks=null; 
	}

}
