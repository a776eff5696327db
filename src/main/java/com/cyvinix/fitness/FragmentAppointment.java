/*
 * Shows a coach's appointments on a month calendar, with a list of the focused day's appointments
 * below it. The calendar's day taps and month arrows move mFocusDate, and the list is rebuilt from
 * LocalAppointmentManager's appointments for that day. When the focused month has no local data,
 * the whole month is requested through the activity's HTTP call, with this fragment registered as
 * the result handler. The reply is saved for the month that was requested, and then the focused
 * month is checked again. isDownloading allows only one request at a time.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.Appointment;
import com.cyvinix.fitness.data.ItemOfApopointment;
import com.cyvinix.fitness.data.LocalAppointmentManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class FragmentAppointment extends Fragment implements MainActivity.HttpResultHandle{
	private SimpleDateFormat mFormat;
	private CalendarView mCalendar;
	private ImageButton mCalendarLeft;
	private TextView mCalendarCenter;
	private ImageButton mCalendarRight;
	private ListView mListview;
	private LayoutInflater mInflater;
	private List<ItemOfApopointment> mListofAppointment;
	private ListAppointmentAdapter mAppointmentAdapter;
	private MainActivity mMainActivity;
	private TitleBar mTitleBar;
	private LocalAppointmentManager mLAm = null;
	private Context mAppContext = null;
	private int mCoachId = 0;
	private View mFragview;
	private int baseInfoCount = 0;
	private int baseInfoGot   = 0;
	/**
	 * The focus starts at the current time, so the first screen shows today.
	 */
	private Date mFocusDate = new Date();
	/**
	 * Set while a month request is in flight; further download calls are dropped until a result or
	 * an error clears it.
	 */
	private boolean isDownloading = false;
	/**
	 * These two fields record the month actually requested, so the reply is saved under that month
	 * even if the focus has moved on.
	 */
	private int mDownloadYear;
	private int mDownloadMonth;
	@Override
	public void onStart() {
		super.onStart();
		
	}
	 @Override
		public void onResume() {
			super.onResume();
			// If local data for the focused month cannot be loaded, a download starts; otherwise
			// the list and the calendar header are redrawn from the cache.
			if(!mLAm.loadLocalMonthAppointments(mFocusDate))
				startDownloadMonthApptList(mFocusDate);
			else{
				refreshViews();
			}
	 }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) this.getActivity();
		mAppContext = mMainActivity.getApplicationContext();
		mCoachId = User.getUser(mAppContext).getId();
		mFragview = null;
		mLAm = LocalAppointmentManager.instance(mAppContext);
		mListofAppointment = new ArrayList<ItemOfApopointment>();
		// Fills the list from whatever the manager holds for today, before any view or adapter
		// exists; the adapter built later wraps this same list object.
		setAppointmentDisplayItems(mFocusDate);
		mTitleBar = mMainActivity.getTitleBar();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mInflater = LayoutInflater.from(mMainActivity.getApplicationContext());
		
		View view = mInflater.inflate(R.layout.fragment_appointment, null);	
		initCalendar(view);
		initAppointmentList(view);
		mFragview = view;
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mTitleBar.setTitle(R.string.title_appointment);
		mTitleBar.showCustomAction_Image(R.drawable.add);
		mTitleBar.getCustomAction().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				ActivityUtil.startCoachEditAppointmentActivity(mMainActivity);
			}
			
		});

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	public void initCalendar(View view){
		mFormat = new SimpleDateFormat("yyyy-MM-dd");
		mCalendar = (CalendarView)view.findViewById(R.id.view_calendar);
		mCalendar.setSelectMore(false); //是否开启多选
		mCalendar.setApptManager(mLAm);
		mCalendarLeft = (ImageButton)view.findViewById(R.id.button_calendar_left);
		mCalendarCenter = (TextView)view.findViewById(R.id.title_calendar);
		mCalendarRight = (ImageButton)view.findViewById(R.id.button_calendar_right);

		// The calendar's year-month string is split on "-" and shown with year and month suffixes.
		String[] ya = mCalendar.getYearAndMonth().split("-");
		mCalendarCenter.setText(ya[0]+"年"+ya[1]+"月");
		mCalendarLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String leftDate = mCalendar.clickLeftMonth();
				String[] ya = leftDate.split("-");
				mCalendarCenter.setText(ya[0]+"年"+ya[1]+"月");
				// After a month change, the focus follows the calendar's date, and that month is
				// loaded from the cache or downloaded.
				mFocusDate = mCalendar.getCalendarData();
				updateCurrentMonthAppts();

			}
		});

		mCalendarRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				String rightDate = mCalendar.clickRightMonth(); 
				String[] ya = rightDate.split("-");
				mCalendarCenter.setText(ya[0]+"年"+ya[1]+"月");
				mFocusDate = mCalendar.getCalendarData();
				updateCurrentMonthAppts();

			}
		});
		
		mCalendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {
			@Override
			public void onItemClick(Date selectedStartDate,
					Date selectedEndDate, Date downDate) {
				// A range is shown as a toast only in multi-select mode; otherwise the tapped day
				// becomes the focus and the list is rebuilt from local data without any download.
				if (mCalendar.isSelectMore()) {
					Toast.makeText(mMainActivity.getApplicationContext(),
							mFormat.format(selectedStartDate) + "到"									+ mFormat.format(selectedEndDate),Toast.LENGTH_SHORT).show();
				} else {
					mFocusDate = downDate;
					refreshApptList();
				}
			}
		});

	}
		
	private void updateCurrentMonthAppts()
	{

		// Same cache-or-download choice as onResume, but only the list is refreshed, because the
		// arrow handlers have already updated the header.
		if(!mLAm.loadLocalMonthAppointments(mFocusDate))
			startDownloadMonthApptList(mFocusDate);
		else{
			refreshApptList();
		}
	}
	
	private void initAppointmentList(View view){

		mAppointmentAdapter = new ListAppointmentAdapter(mMainActivity.getApplicationContext(), mListofAppointment, mMainActivity.getActivityIonImageHelper());
		mListview = (ListView)view.findViewById(R.id.listview_appointment);
		mListview.setAdapter(mAppointmentAdapter);
		 mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
								// The position indexes the manager's per-day list directly. This
								// relies on setAppointmentDisplayItems having built one item per
								// appointment, in the same order, for the same mFocusDate.
								Appointment appt = mLAm.getAppointmentsPerDay(mFocusDate).get(position);
								ActivityUtil.startCoachEditAppointmentActivity(mMainActivity,appt);
				}
			
	     });
	}
	
	/**
	 * set the item which are displayed in the listview with appointments
	 * @param date
	 */
	private void setAppointmentDisplayItems(Date date ){

		// A null result leaves the display list empty, because it was cleared first.
		List<Appointment> mAppts = mLAm.getAppointmentsPerDay(date);
		mListofAppointment.clear();
		if(mAppts != null) {
			for(int i = 0; i < mAppts.size(); i++){
				ItemOfApopointment item = new ItemOfApopointment(i);
				Appointment appt = mAppts.get(i);
				item.mTime = FitnessAPI.getDisplayTimeStr(appt.getBespeakTime());
				// Two lines: the member's name, then number/courseCount, for example "2/10".
				item.mPersonalInfo = appt.getName()+"\n"
									+appt.getNumber()+"/"
									+appt.getCourseCount();
				item.mHeadPhoto = R.drawable.empty_avatar;
				item.mPhotoUrl = appt.getHeadPhoto();
				// The radius is half the activity's default round-image diameter.
				item.mRadius = mMainActivity.getDefaultSubRoundImageDiameter()/2;			
				mListofAppointment.add(item);
			}
		}

	}
	
	/**
	 * 刷新列表的数据
	 */
	private void refreshApptList()
	{
		setAppointmentDisplayItems(mFocusDate);
		mAppointmentAdapter.notifyDataSetChanged();
	}
	
	
	private void startDownloadMonthApptList(int year, int month)
	{

		if(!isDownloading)
		{
			int endYear = year;
			// The request covers the first of the month at 00:00 up to the first of the next
			// month; month 12 rolls over to month 1 of the next year, while month 4 ends at month
			// 5 of the same year. "%20" is the URL-encoded space between the date and the time.
			int endMonth = month + 1;
			if(month == 12)
			{
				endYear = year + 1;
				endMonth = 1;
			}
			
			String start = Integer.toString(year) +"-"+FitnessAPI.integer2Str(month)+"-"+"01"+"%20"+"00:00";
			String end = Integer.toString(endYear) +"-"+FitnessAPI.integer2Str(endMonth)+"-"+"01"+"%20"+"00:00";

			String url = FitnessAPI.LIST_COURSE_APPOINT_URL + "?coachId="+mCoachId+ "&bDateTime="+start+"&eDateTime="+end;
			// The fragment registers itself before the request so that the activity routes the
			// reply here.
			mMainActivity.setFragmentHttpHandle(this);
			mMainActivity.httpRequest_get(url);
			isDownloading = true;
			mDownloadYear = year;
			mDownloadMonth = month;
		}

	}
	
	private void startDownloadMonthApptList(Date date)
	{
		int year = FitnessAPI.getYear(date);
		int month = FitnessAPI.getMonth(date);	
		startDownloadMonthApptList(year,month);
	}
	
	
	
	private void refreshViews()
	{
		refreshApptList();
		mCalendar.setCalendarData(mFocusDate);
		String[] ya = mCalendar.getYearAndMonth().split("-");
		mCalendarCenter.setText(ya[0]+"年"+ya[1]+"月");
	}

	
	@Override
	public void onHttpResultOk(JsonObject result)
	{
		String json = result.toString();
		
		// The flag is cleared first so that the download below can start if the focus now points
		// at a different, uncached month.
		isDownloading = false;		
		// the reply is for the month asked for, which may no longer be the focused one
		int year = mDownloadYear;
		int month = mDownloadMonth;
		mLAm.saveLocalMonthAppointments(json, year, month);
		// After the requested month is saved, the focused month is reloaded. If the user moved to
		// another month during the download and that month is not cached, a new request follows.
		boolean isFocusCached = mLAm.loadLocalMonthAppointments(mFocusDate);
		// The handler is cleared before the possible new download, which registers it again; in
		// the reverse order, the new request would be left with no handler.
		mMainActivity.setFragmentHttpHandle(null);
		if (!isFocusCached) {
			startDownloadMonthApptList(mFocusDate);
		}
		refreshViews();
	}
	
	@Override
	public void onHttpResultError(String msg)
	{
		// Nothing is retried; the views are redrawn from whatever the manager already holds.
		isDownloading = false;
		mMainActivity.setFragmentHttpHandle(null);
		refreshViews();
		
	}



}
