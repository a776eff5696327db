/*
 * Lets a coach create, change, view, sign in or delete one appointment through a list of setting
 * rows. onCreate loads the coach's courses and members, downloading whatever the local stores
 * lack. It then picks a mode from the launch intent or the stored appointment and builds a row
 * list whose length depends on that mode. Tapping a row opens a picker or an editor screen;
 * onActivityResult stores the returned value and redraws that one row. Each request sets
 * http_status first, so the shared reply callback knows which kind of reply it is handling.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.widget.time.impl.DatePicker;
import com.widget.time.impl.ScreenInfo;
import com.cyvinix.fitness.data.Appointment;
import com.cyvinix.fitness.data.CoachCoursesManager;
import com.cyvinix.fitness.data.CourseAndMemberslistManager;
import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.data.LocalAppointmentManager;
import com.cyvinix.fitness.data.Student;
import com.cyvinix.fitness.data.StudentsManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.IonImageHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the date picker's change listener so the date dialog header follows the wheels while
 * the user scrolls.
 */
@SuppressLint("SimpleDateFormat")
public class CoachEditAppointmentActivity extends BaseActivity
		implements DatePicker.OnChangeListener {
	// modes
	private final static int NEW_APPT_BY_NULL = 0;
	private final static int NEW_APPT_BY_COURSE_MEMBER = 1;
	private final static int MODIFY_APPT = 2;
	private final static int VIEW_APPT_ONLY = 3;
	/**
	 * Set once in initEditData. An appointment id of -1 gives one of the two new modes; otherwise
	 * the stored appointment's status gives modify or view-only. The mode then decides the row
	 * count, the title action, which taps react and which request onClickSave sends.
	 */
	private int mMode;

	private Context mAppContext;

	private TitleBar mtitleBar;
	private ListView mList;
	private ListMultiSettingAdapter mlAdapter = null;
	private List<ItemOfMultiSetting> mItems = null;
	private MyAppointmentSettingListOnClickItem myListOnItemClick;
	private IonImageHelper mIonImageHelper;
	/**
	 * Row count of the new-appointment layout; initialDisplayItems adds a mode-dependent number of
	 * rows to it.
	 */
	private static final int LIST_FOR_NEW_COUNT = 7;

	private int mId;
	/**
	 * Member and course ids use -1 for "none selected"; checkEditDateValid refuses to send while
	 * either one is -1.
	 */
	private int mSelectedMember;
	private int mSelectedCourse;
	/**
	 * Appointment start as text in dateFormat's pattern. It is shown in the time row, sent as
	 * btime and parsed again after a reply to find the cached month to mark dirty.
	 */
	private String mTime;
	private String mEditHint;
	private String mEditRecord;

	private Appointment mPreAp = null; // will be null when NEW
	private CoachCoursesManager mCourseManager = null;
	private StudentsManager mMembersManager = null;
	private LocalAppointmentManager mApptsManager = null;

	// positions of the items in the list
	private static final int ITEM_NULL0 = 0;
	/**
	 * Positions are both indexes into mItems and the positions the click listener receives.
	 * ITEM_SIGN_IN and ITEM_FINISHED share 8, with the label chosen by mode, and ITEM_NULL5 shares
	 * 9 with ITEM_NULL3.
	 */
	private static final int ITEM_MEMBER = 1;
	private static final int ITEM_NULL1 = 2;
	private static final int ITEM_COURSE_TYPE = 3;
	private static final int ITEM_COURSE_TIME = 4;
	private static final int ITEM_COURSE_HINT = 5;
	private static final int ITEM_COURSE_RECORD = 6;
	private static final int ITEM_NULL2 = 7;
	private static final int ITEM_SIGN_IN = 8;
	private static final int ITEM_FINISHED = 8;
	private static final int ITEM_NULL3 = 9;
	private static final int ITEM_CANCEL = 10;
	private static final int ITEM_NULL4 = 11;
	private static final int ITEM_NULL5 = 9;

	// the delta value for index edit item point eg, EDIT_HINT = ITEM_COURSE_HINT - 3;
	private static final int EDIT_MEMBER = 0;
	/**
	 * Used as request codes for startActivityForResult and matched again in onActivityResult; each
	 * code owns one edited field.
	 */
	private static final int EDIT_TYPE = 1;
	private static final int EDIT_HINT = 2;
	private static final int EDIT_RECORD = 3;

	
	// date picker
	TextView txDateAndWeekDay;
	DatePicker mDatePicker;
	EditText txttime;
	int dateYear;
	int dateMonth;
	int dateDay;

	/**
	 * Intent extra keys read in initEditData. An appointment id opens an existing appointment; a
	 * member and/or course id prefills a new one.
	 */
	public static String APPT_ID = "appointment_id";
	public static String MEMBER_ID = "mumber_id";
	public static String COURSE_ID = "course_id";

	// create a date format to parse and format the Date object
	// has the format like this "year-month-date hour:minute:second"
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// url constructor
	private static final String URL_COACH = FitnessAPI.BASE_URL + "/coach/";
	/**
	 * Kept in fields so handleResults can remove the exact same string from mUrls; url_course
	 * stays null when the local courses loaded.
	 */
	private String url_course;
	private String url_member;

	// HTTP staffs
	private static final int HTTP_IDLE = 0;
	private static final int HTTP_DOWNLOADING_INFO = 1;
	private static final int HTTP_ADDING_APPT = 2;
	private static final int HTTP_MODIFY_APPT = 3;
	private static final int HTTP_DOWNLOADING_MEMBER_OF_COURSE = 4;
	private static final int HTTP_DOWNLOADING_COURSE_OF_MEMBER = 5;
	private static final int HTTP_SIGN_IN_APPT = 6;
	private static final int HTTP_DELETE_APPT = 7;

	/**
	 * Only one request state is tracked. Starting a request overwrites it, and handleResult
	 * switches on it because that callback receives only the JSON.
	 */
	private int http_status = HTTP_IDLE;
	/**
	 * Urls of the startup batch still waiting for a reply; handleResults removes each one and
	 * redraws rows once the list is empty.
	 */
	private List<String> mUrls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_full_list);

		mAppContext = getApplicationContext();
		mCourseManager = CoachCoursesManager.getInstanceFromLocal(mAppContext);
		mMembersManager = StudentsManager.instance(mAppContext);
		mApptsManager = LocalAppointmentManager.instance(mAppContext);
		mIonImageHelper = new IonImageHelper(this);

		// The managers must be fetched before this call. initEditData must run before
		// initialDisplayItems, because rows are built from mMode and the edit fields.
		loadCourseAndMembersData();

		initEditData(); // fill in the edit data from the intent or the stored
						// appointment

		initialDisplayItems(); // fill in the item array for the list

		// The refresh methods later replace entries of mItems and call notifyDataSetChanged on
		// this adapter.
		mlAdapter = new ListMultiSettingAdapter(this, mItems, mIonImageHelper);
		// set the adapter
		mList = (ListView) findViewById(R.id.full_list);
		mList.setAdapter(mlAdapter);
		myListOnItemClick = new MyAppointmentSettingListOnClickItem();
		mList.setOnItemClickListener(myListOnItemClick);

		// set the title bar
		updateTitleBar();
	}

	/**
	 * View-only mode gets no send action, so onClickSave can only run in the two new modes and in
	 * modify mode.
	 */
	private void updateTitleBar() {
		mtitleBar = getTitleBar();
		mtitleBar.showBackButton(R.drawable.back_arrow, R.string.return_before);
		mtitleBar.setTitle(R.string.title_appointment);

		if (mMode != VIEW_APPT_ONLY) {
			mtitleBar.showCustomAction_Text(R.string.send);
			mtitleBar.getCustomAction().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onClickSave();
						}
					});
		}
	}

	/**
	 * Checks, in this order, the member, the course, that a time is present, and then that the
	 * time is not in the past. It shows a toast for the first failure and returns false, and it
	 * may append seconds to mTime.
	 */
	private boolean checkEditDateValid() {
		boolean ret = false;
		if (mSelectedMember == -1) {
			Toast.makeText(this, getString(R.string.must_input_member), Toast.LENGTH_LONG).show();
		} else if(mSelectedCourse == -1) {
			Toast.makeText(this, getString(R.string.must_input_courser), Toast.LENGTH_LONG).show();
		} else if (mTime == null) {
			Toast.makeText(this, getString(R.string.must_input_correct_time), Toast.LENGTH_LONG).show();
		} else {
			Date save = new Date();
			Date now = new Date();

			// check whether appointment is later then current time
			String format = "yyyy-MM-dd HH:mm:ss";
			// The pattern is 19 characters long. A 16-character value that ends at minutes gets
			// ":00" appended so that it parses with seconds.
			int lenToParse = format.length();
			if(mTime.length() < lenToParse) {
				mTime = mTime+":00";
			}
			
			try {
				save = dateFormat.parse(mTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// A time earlier than the current moment is rejected. If parsing failed, save keeps
			// the value it was given at construction.
			if (save.before(now)) {
				Toast.makeText(this, getString(R.string.must_input_correct_time), Toast.LENGTH_LONG).show();
			} else {
				ret = true;
			}
		}
		return ret;
	}

	// encodes a value for use in a url query
	private static String encodeParam(String value) {
		// Null is returned unchanged, and the url builders' string concatenation then writes it as
		// the text null.
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private void onClickSave() {
		// Only the spaces in the time are escaped, as %20, while hint and record go through
		// encodeParam. New modes call createBespeak; modify mode calls modifyBespeak with the
		// appointment id. The reply arrives in handleResult.
		if (checkEditDateValid()) {
			String timeUrl  = mTime.replace(" ", "%20");
			
			if (mMode == NEW_APPT_BY_NULL || mMode == NEW_APPT_BY_COURSE_MEMBER) {
				User mUser = User.getUser(mAppContext);
				String url = URL_COACH + "createBespeak?coachId="
						+ mUser.getId() + "&memberId=" + mSelectedMember
						+ "&courseId=" + mSelectedCourse + "&btime=" + timeUrl
						+ "&hint=" + encodeParam(mEditHint) + "&record="
						+ encodeParam(mEditRecord);
				http_status = HTTP_ADDING_APPT;
				httpRequest_get(url);
			} else {
				User mUser = User.getUser(mAppContext);
				String url = URL_COACH + "modifyBespeak?coachId="
						+ mUser.getId() + "&id=" + mId + "&memberId="
						+ mSelectedMember + "&courseId=" + mSelectedCourse
						+ "&btime=" + timeUrl + "&hint=" + encodeParam(mEditHint)
						+ "&record=" + encodeParam(mEditRecord);
				http_status = HTTP_MODIFY_APPT;
				httpRequest_get(url);
			}
		}

	}

	/**
	 * Confirms the appointment by its id together with its course and member; it runs only from
	 * the confirm button of the sign-in dialog.
	 */
	private void sign_in() {
		User mUser = User.getUser(mAppContext);
		String url = URL_COACH + "confirm?coachId="
				+ mUser.getId() + "&courseId=" + mSelectedCourse
				+ "&memberId=" + mSelectedMember + "&bespeakId=" + mId;
		http_status = HTTP_SIGN_IN_APPT;
		httpRequest_get(url);
	}

	/**
	 * Deletes by appointment id; only the modify layout has the cancel row that leads here.
	 */
	private void delete_appt() {
		User mUser = User.getUser(mAppContext);
		String url = URL_COACH + "deleteBespeak?coachId="
				+ mUser.getId() + "&id=" + mId;
		http_status = HTTP_DELETE_APPT;
		httpRequest_get(url);
	}
	
	/**
	 * Courses are fetched only when the local store fails to load, but members are fetched on
	 * every open. Both urls go out as one batch answered through handleResults; with courses
	 * cached, mUrls holds only the members url.
	 */
	private void loadCourseAndMembersData() {
		User mUser = User.getUser(mAppContext);

		if (mCourseManager.loadLocalCoursesData(mAppContext) == false) {
			url_course = URL_COACH + "listCourse?coachId="
					+ mUser.getId();
			mUrls.add(url_course);
		}

		url_member = URL_COACH + "listMembers?coachId="
				+ mUser.getId();
		mUrls.add(url_member);

		if (mUrls.size() > 0) {
			http_status = HTTP_DOWNLOADING_INFO;
			httpRequests_get(mUrls);
		}
	}

	/**
	 * Asks for the courses the chosen member has bought. handleResult caches the reply per member
	 * and opens the course picker.
	 */
	private void loadCoursesOfMember() {
		User mUser = User.getUser(mAppContext);
		String url = URL_COACH + "listBuyCourse?coachId="
				+ mUser.getId() + "&memberId=" + mSelectedMember;
		http_status = HTTP_DOWNLOADING_COURSE_OF_MEMBER;
		httpRequest_get(url);
	}

	/**
	 * Asks for the members of the chosen course. handleResult caches the reply per course and
	 * opens the member picker.
	 */
	private void loadMembersOfCourse() {
		User mUser = User.getUser(mAppContext);
		String url = URL_COACH + "listMember"
				+ "?coachId=" + mUser.getId() + "&id=" + mSelectedCourse;
		http_status = HTTP_DOWNLOADING_MEMBER_OF_COURSE;
		httpRequest_get(url);
	}

	/**
	 * Called once for each reply of the startup batch. A recognised reply is saved to its local
	 * store, reloaded and removed from mUrls. When nothing is pending, the member and course rows
	 * are redrawn so they show names from the fresh data.
	 */
	@Override
	protected void handleResults(JsonObject result, String url) {
		// save result to the local data
		if (url.startsWith(URL_COACH + "listCourse")) {
			String json = result.toString();
			/* save to file */
			mCourseManager.saveLocalCourses(mAppContext, json);
			mCourseManager.loadLocalCoursesData(mAppContext);
			mUrls.remove(url_course);
		} else if (url.startsWith(URL_COACH + "listMembers")) {
			String json = result.toString();
			/* save to file */
			mMembersManager.saveLocalStudents(json);
			mMembersManager.loadAllStudentsData();
			mUrls.remove(url_member);
		}

		if (mUrls.size() == 0) {
			refreshAppointmentItems(new int[] { ITEM_MEMBER, ITEM_COURSE_TYPE });
			http_status = HTTP_IDLE;
		}
	}

	/**
	 * Dispatches on http_status. Create, modify, sign-in and delete mark the course-and-member
	 * cache dirty, mark the appointment's month dirty so other lists reload, and close the screen.
	 * The two download states cache the reply and open the matching picker.
	 */
	@Override
	protected void handleResult(JsonObject result) {
		String json = result.toString();
		CourseAndMemberslistManager mCmL;
		Date date;
		
		switch (http_status) {
		case HTTP_ADDING_APPT:
			mCmL = CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
			mCmL.setLocalCacheDirty(); //course and member are dirty
			
			Appointment mAp;
			try {
				date = dateFormat.parse(mTime);
				mApptsManager.setMonthApptsDirty(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
			finish();
			http_status = HTTP_IDLE;
			break;
		case HTTP_MODIFY_APPT:
			mCmL = CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
			mCmL.setLocalCacheDirty(); //course and member are dirty
			Date originDate;
			try {
				date = dateFormat.parse(mTime);
				// The local store still holds the old time at this point, so originDate is the
				// month the appointment was listed under before the change. Both months are
				// marked.
				mAp = mApptsManager.queryAppointmentById(mId);
				originDate = mAp.getBespeakTime();
				
				mApptsManager.setMonthApptsDirty(date); //this month dirty
				mApptsManager.setMonthApptsDirty(originDate); //origin month dirty even they are same
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
			finish();
			http_status = HTTP_IDLE;
			break;
		case HTTP_DOWNLOADING_MEMBER_OF_COURSE:
			mMembersManager.cacheStudentListOfCourse(mSelectedCourse, json);

			launchStudentSelection();
			http_status = HTTP_IDLE;
			break;
		case HTTP_DOWNLOADING_COURSE_OF_MEMBER:
			mCourseManager.saveCourseOfMemberCache(mSelectedMember, json);

			launchCourseOfMemberSelection();
			http_status = HTTP_IDLE;
			break;
        case HTTP_SIGN_IN_APPT:
        	mCmL = CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
			mCmL.setLocalCacheDirty(); //course and member are dirty
			
			try {
				date = dateFormat.parse(mTime);
				mApptsManager.setMonthApptsDirty(date); //this month dirty
			} catch (ParseException e) {
				e.printStackTrace();
			}
            finish();
            http_status = HTTP_IDLE;
            break;
        case HTTP_DELETE_APPT:
        	mCmL = CourseAndMemberslistManager.getInstanceFromLocal(mAppContext);
			mCmL.setLocalCacheDirty(); //course and member are dirty
			
			try {
				date = dateFormat.parse(mTime);
				mApptsManager.setMonthApptsDirty(date); //this month dirty
			} catch (ParseException e) {
				e.printStackTrace();
			}
            finish();
            Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
            http_status = HTTP_IDLE;
            break;
		}
	}

	@Override
	protected void handleError(String errmsg) {
		handleError(errmsg, true);
	}

	/**
	 * Reads the three extras, each defaulting to -1. Example: id -1 with course 5 gives
	 * NEW_APPT_BY_COURSE_MEMBER, the current time and empty texts. Id 12 loads that stored
	 * appointment, whose member and course replace any extras.
	 */
	private void initEditData() {
		Intent intent = getIntent();
		mId = intent.getIntExtra(APPT_ID, -1);
		mSelectedMember = intent.getIntExtra(MEMBER_ID, -1);
		mSelectedCourse = intent.getIntExtra(COURSE_ID, -1);

		if (mId == -1) {
			if (mSelectedMember == -1 && mSelectedCourse == -1) {
				mMode = NEW_APPT_BY_NULL;
				mTime = dateFormat.format(new Date());
				mEditHint = "";
				mEditRecord = "";
			} else {
				mMode = NEW_APPT_BY_COURSE_MEMBER;
				mTime = dateFormat.format(new Date());
				mEditHint = "";
				mEditRecord = "";
			}
		} else {
			mPreAp = mApptsManager.queryAppointmentById(mId);
			if (mPreAp.getStatus() == Appointment.APPOINT_MODE) {
				mMode = MODIFY_APPT;
			} else {
				mMode = VIEW_APPT_ONLY;
			}

			mTime = dateFormat.format(mPreAp.getBespeakTime());
			mSelectedMember = mPreAp.getMemberId();
			mSelectedCourse = mPreAp.getCourseId();
			// A null hint or record becomes an empty string, so the row text and the url always
			// have a string to use.
			if (mPreAp.getHint() != null) {
				mEditHint = new String(mPreAp.getHint());
			} else {
				mEditHint = "";
			}
			if (mPreAp.getRecord() != null) {
				mEditRecord = new String(mPreAp.getRecord());
			} else {
				mEditRecord = "";
			}
		}
	}

	/**
	 * Builds the row for one position from the current fields, and is used both for the first fill
	 * and for every refresh. Rows carry the arrow drawable except in view-only mode.
	 */
	private ItemOfMultiSetting getItemValue(int position) {
		ItemOfMultiSetting item;
		Drawable into = this.getResources().getDrawable(R.drawable.into);
		if (mMode == VIEW_APPT_ONLY) {
			into = null; // remove that arrow
		}
		String key;
		String value;
		switch (position) {
		// Position 8 reads sign-in in modify mode and "finish" in view-only mode, where taps are
		// ignored.
		case ITEM_SIGN_IN:
			if (mMode == VIEW_APPT_ONLY) {
				key = getString(R.string.finish);
			} else
				key = getString(R.string.sign_in);
			value = "";
			item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_SINGLE,
					key, value, null, null, null, into);
			break;
		case ITEM_CANCEL:
			key = getString(R.string.confirm_cancel);
			value = "";
			item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_SINGLE,
					key, value, null, null, null, into);
			break;
		case ITEM_MEMBER:
			key = getString(R.string.student_to_appointment);
			value = "";
			// An id that is missing from the local store leaves the value empty rather than
			// showing a name.
			if (mSelectedMember != -1) {
				Student ms = mMembersManager.getStudentInfoById(mSelectedMember);
				if (ms != null)
					value = ms.getName();
			}
			item = new ItemOfMultiSetting(
					ItemOfMultiSetting.TYPE_BIG_TITLE, key, value, null,
					null, null, into);
			break;
		case ITEM_COURSE_TIME:
			key = getString(R.string.appointment_start);
			value = mTime;
			item = new ItemOfMultiSetting(
					ItemOfMultiSetting.TYPE_NORMAL, key, value, null,
					null, null, into);
			break;
		case ITEM_COURSE_TYPE:
			key = getString(R.string.appointment_title);
			value = "";
			if (mSelectedCourse != -1) {
				CoachCoursesManager.CourseSData.Course mc = mCourseManager
						.getCourseById(mSelectedCourse);
				if (mc != null)
					value = mc.type;
			}
			item = new ItemOfMultiSetting(
					ItemOfMultiSetting.TYPE_NORMAL, key, value, null,
					null, null, into);
			break;
		case ITEM_COURSE_RECORD:
			key = getString(R.string.appointment_prompt);
			// Long texts are shortened for display with getCompressStr; the full text stays in the
			// field that is sent.
			value = new String(FitnessAPI.getCompressStr(mEditRecord, FitnessAPI.COMPRESS_STR_LENGTH));
			item = new ItemOfMultiSetting(
					ItemOfMultiSetting.TYPE_NORMAL, key, value, null,
					null, null, into);
			break;
		case ITEM_COURSE_HINT:
			key = getString(R.string.appointment_note);
			value = new String(FitnessAPI.getCompressStr(mEditHint, FitnessAPI.COMPRESS_STR_LENGTH));
			item = new ItemOfMultiSetting(
					ItemOfMultiSetting.TYPE_NORMAL, key, value, null,
					null, null, into);
			break;
		// Spacer rows use the no-argument constructor, and any other position falls to default and
		// also becomes a spacer.
		case ITEM_NULL0:
		case ITEM_NULL1:
		case ITEM_NULL2:
		case ITEM_NULL3:
		case ITEM_NULL4:
			item = new ItemOfMultiSetting();
			break;
		default:
			item = new ItemOfMultiSetting();
			break;
		}

		return item;
	}

	/**
	 * New modes get 8 rows (0 to 7, ending with the spacer before sign-in). View-only gets 10,
	 * adding the finish row and a spacer. Modify gets 12, adding sign-in, a spacer, cancel and a
	 * last spacer.
	 */
	private void initialDisplayItems() {
		mItems = new ArrayList<ItemOfMultiSetting>();
		int count;
		if (mMode == MODIFY_APPT) {
			count = LIST_FOR_NEW_COUNT + 5;
		} else if (mMode == VIEW_APPT_ONLY) {
			count = LIST_FOR_NEW_COUNT + 3;
		} else {
			count = LIST_FOR_NEW_COUNT + 1;
		}

		for (int i = 0; i < count; i++) {
			ItemOfMultiSetting item = getItemValue(i);
			mItems.add(item);
		}
	}

	/**
	 * Replaces one row in place. The index must be below the mode's row count, which holds for
	 * rows 1 to 6 in every mode.
	 */
	private void refreshAppointmentItem(int index) {
		mItems.remove(index);
		ItemOfMultiSetting item = getItemValue(index);
		mItems.add(index, item);

		mlAdapter.notifyDataSetChanged();
	}

	/**
	 * Does the same as refreshAppointmentItem for several rows, but notifies the adapter only once
	 * at the end.
	 */
	private void refreshAppointmentItems(int[] indexes) {
		for (int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			mItems.remove(index);
			ItemOfMultiSetting item = getItemValue(index);
			mItems.add(index, item);
		}

		mlAdapter.notifyDataSetChanged();
	}

	/**
	 * Ignores every tap in view-only mode. Cancel and sign-in ask for confirmation first. The
	 * member and course rows either open a picker or first download the list that picker needs.
	 */
	private class MyAppointmentSettingListOnClickItem implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mMode == VIEW_APPT_ONLY) {
				// items are not editable in view mode
			} else {
				switch (position) {
				case ITEM_CANCEL:
					AlertDialog.Builder builder = new AlertDialog.Builder(
							CoachEditAppointmentActivity.this);
					builder.setMessage(R.string.confirm_delete)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											delete_appt();
										}
									})
							.setNegativeButton(R.string.confirm_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					break;
				case ITEM_MEMBER:
					// Only NEW_APPT_BY_NULL lets the member change; in other modes the row opens
					// that member's profile. When a course is chosen, that course's member list
					// must be cached before the picker opens; otherwise it is fetched and
					// handleResult opens the picker.
					if (mMode == NEW_APPT_BY_NULL) {
						if (mSelectedCourse == -1) {
							launchStudentSelection();
						} else {
							if (mMembersManager
									.getStudentListOfCourse(mSelectedCourse) == null) {
								loadMembersOfCourse();
							} else {
								launchStudentSelection();
							}
						}
					} else {
						Intent intent = new Intent();
						intent.setClass(CoachEditAppointmentActivity.this,
								StudentInfoActivity.class);
						Bundle bundle = new Bundle();

						bundle.putInt("id", mSelectedMember);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					break;
				case ITEM_SIGN_IN:
					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							CoachEditAppointmentActivity.this);
					builder2.setMessage(R.string.confirm_sign_in)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											sign_in();
										}
									})
							.setNegativeButton(R.string.confirm_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert2 = builder2.create();
					alert2.show();
					break;
				case ITEM_COURSE_TYPE:
					// The course can change only in NEW_APPT_BY_NULL. With a member chosen, only
					// the courses that member bought are offered, fetched first if they are not
					// cached.
					if (mMode == NEW_APPT_BY_NULL) {
						if (mSelectedMember == -1) {
							launchAllCourseSelection();
						} else {
							List<CoachCoursesManager.CourseOfMemberData.BuyCourse> cArray = mCourseManager
									.queryCourseOfMember(mSelectedMember);
							if (cArray == null) {
								loadCoursesOfMember();
							} else {
								launchCourseOfMemberSelection();
							}
						}
					}
					break;
				// Date and time editing is open in every mode except view-only, modify included.
				case ITEM_COURSE_TIME:
					datePickerShow();
					break;
				case ITEM_COURSE_RECORD:
					if (mMode != VIEW_APPT_ONLY) {
						Intent sIntent = new Intent(
								CoachEditAppointmentActivity.this,
								SimpleEditActivity.class);
						sIntent.putExtra(SimpleEditActivity.EDIT_TYPE, InputType.TYPE_CLASS_TEXT);
						// The record allows 50 characters over five lines; the hint below allows
						// 20.
						sIntent.putExtra(SimpleEditActivity.EDIT_LENGTH, 50);
						sIntent.putExtra(
								SimpleEditActivity.EDIT_TITLE,
								getString(R.string.appointment_default_note));
						sIntent.putExtra(SimpleEditActivity.EDIT_CONTENT,
								mEditRecord);
						sIntent.putExtra(
								SimpleEditActivity.EDIT_LINE, 5);
						startActivityForResult(sIntent, EDIT_RECORD);
					}
					break;
				case ITEM_COURSE_HINT:
					if (mMode != VIEW_APPT_ONLY) {
						Intent sIntent = new Intent(
								CoachEditAppointmentActivity.this,
								SimpleEditActivity.class);
						sIntent.putExtra(SimpleEditActivity.EDIT_TYPE, InputType.TYPE_CLASS_TEXT);
						sIntent.putExtra(SimpleEditActivity.EDIT_LENGTH, 20);
						sIntent.putExtra(SimpleEditActivity.EDIT_TITLE,
								getString(R.string.appointment_note));
						sIntent.putExtra(SimpleEditActivity.EDIT_CONTENT,
								mEditHint);
						sIntent.putExtra(
								SimpleEditActivity.EDIT_LINE, 5);
						startActivityForResult(sIntent, EDIT_HINT);
					}
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Maps the picker's index back to a course id through the list the picker was built from: all
	 * courses when no member is chosen, otherwise that member's bought courses. Example: index 2
	 * returns the id of element 2 of that list, so the list must be the same one when the result
	 * arrives.
	 */
	private int getCourseIdByIndex(int index) {
		int courseId;

		if (mSelectedMember == -1) {
			List<CoachCoursesManager.CourseSData.Course> cArray = mCourseManager.getAllCourses();
			CoachCoursesManager.CourseSData.Course c = cArray.get(index);
			courseId = c.id;
		} else {
			List<CoachCoursesManager.CourseOfMemberData.BuyCourse> cArray = mCourseManager
					.queryCourseOfMember(mSelectedMember);
			CoachCoursesManager.CourseOfMemberData.BuyCourse c = cArray.get(index);
			courseId = c.id;
		}

		return courseId;
	}

	/**
	 * Preselects the index of the current course, or 0 when that course is not in the list.
	 * Request code EDIT_TYPE brings the chosen index back.
	 */
	private void launchAllCourseSelection() {
		List<CoachCoursesManager.CourseSData.Course> cArray = mCourseManager.getAllCourses();
		int selected = 0;
		String[] courseTypes;
		List<String> courseTypesList = new ArrayList<String>();
		for (int i = 0; i < cArray.size(); i++) {
			CoachCoursesManager.CourseSData.Course c = cArray.get(i);
			courseTypesList.add(c.type);
			// show the already selected course
			if (mSelectedCourse == c.id) {
				selected = i;
			}
		}

		int size = courseTypesList.size();
		courseTypes = new String[size];
		courseTypesList.toArray(courseTypes);

		Intent sIntent = new Intent(this, SelectionListActivity.class);
		sIntent.putExtra(SelectionListActivity.SELECTION_SELECTIONS,
				courseTypes);
		sIntent.putExtra(SelectionListActivity.SELECTION_SELECTED, selected);
		sIntent.putExtra(SelectionListActivity.SELECTION_TITLE,
				getString(R.string.title_course));
		startActivityForResult(sIntent, EDIT_TYPE);
	}

	/**
	 * Works like launchAllCourseSelection but over the member's bought courses, which the caller
	 * makes sure are cached.
	 */
	private void launchCourseOfMemberSelection() {
		List<CoachCoursesManager.CourseOfMemberData.BuyCourse> cArray = mCourseManager
				.queryCourseOfMember(mSelectedMember);
		int selected = 0;
		String[] courseTypes;
		List<String> courseTypesList = new ArrayList<String>();
		for (int i = 0; i < cArray.size(); i++) {
			CoachCoursesManager.CourseOfMemberData.BuyCourse c = cArray.get(i);
			courseTypesList.add(c.type);

			// show the already selected course
			if (mSelectedCourse == c.id) {
				selected = i;
			}
		}

		int size = courseTypesList.size();
		courseTypes = new String[size];
		courseTypesList.toArray(courseTypes);

		Intent sIntent = new Intent(this, SelectionListActivity.class);
		sIntent.putExtra(SelectionListActivity.SELECTION_SELECTIONS,
				courseTypes);
		sIntent.putExtra(SelectionListActivity.SELECTION_SELECTED, selected);
		sIntent.putExtra(SelectionListActivity.SELECTION_TITLE,
				getString(R.string.title_course));
		startActivityForResult(sIntent, EDIT_TYPE);
	}

	/**
	 * Passes the current course id, -1 when none is chosen, so the member list can be limited to
	 * that course.
	 */
	private void launchStudentSelection() {

		Intent intent = new Intent(this, StudentsListActivity.class);
		// pass the course Id
		intent.putExtra(StudentsListActivity.SELECTED_CID, mSelectedCourse);
		startActivityForResult(intent, EDIT_MEMBER);
	}

	/**
	 * Only RESULT_OK is handled. Each request code writes one field and redraws its row; a missing
	 * member extra gives -1 and a missing index gives 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			if (requestCode == EDIT_MEMBER) {
				mSelectedMember = data.getIntExtra(StudentsListActivity.SELECTED_MID, -1);
				refreshAppointmentItem(ITEM_MEMBER);
			} else if (requestCode == EDIT_TYPE) {
				int index = data.getIntExtra(
						SelectionListActivity.SELECTION_SELECTED, 0);
				mSelectedCourse = getCourseIdByIndex(index);
				refreshAppointmentItem(ITEM_COURSE_TYPE);
			} else if (requestCode == EDIT_HINT) {
				mEditHint = data.getStringExtra(SimpleEditActivity.EDIT_CONTENT);
				refreshAppointmentItem(ITEM_COURSE_HINT);
			} else if (requestCode == EDIT_RECORD) {
				mEditRecord = data
						.getStringExtra(SimpleEditActivity.EDIT_CONTENT);
				refreshAppointmentItem(ITEM_COURSE_RECORD);
			}

		}
	}


	// defines the timePick dialog
	protected void datePickerShow() {
		// Shows the wheel picker in a dialog that only its buttons close, since it is not
		// cancelable and the back key is consumed. Confirming stores the picker time with ":00"
		// seconds and redraws the time row; cancelling leaves mTime unchanged.
		final Dialog dialog = new Dialog(this, R.style.draw_dialog);
		dialog.setContentView(R.layout.view_datepickerdialog);
		View time_pick = dialog.findViewById(R.id.view_timepicker);

		mDatePicker = new DatePicker(this, time_pick);
		ScreenInfo screenInfo = new ScreenInfo(this);
		mDatePicker.setTextSize(screenInfo.getHeight());
		txDateAndWeekDay = (TextView) dialog
				.findViewById(R.id.datepicker_date_and_weekday);
		Button btSure = (Button) dialog.findViewById(R.id.datepicker_btsure);
		Button btCancel = (Button) dialog
				.findViewById(R.id.datepicker_btcancel);
		mDatePicker.setOnChangeListener(this);
		btSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTime = mDatePicker.getTime();
				mTime = mTime+":00";
				refreshAppointmentItem(ITEM_COURSE_TIME);
				dialog.dismiss();
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean retValue;

				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					retValue = true;
					break;
				default:
					retValue = false;
					break;
				}
				return retValue;
			}
		});

		dialog.show();
	}

	@Override
	public void onChange(int year, int month, int day, int day_of_week) {
		// Stores the picked date and writes it to the dialog header, zero-padding month and day
		// below 10, followed by a fixed label and the weekday from getDayOfWeekCN. Example: month
		// 3 and day 12 take the third branch and show "-03-12".
		this.dateYear = year;
		this.dateMonth = month;
		this.dateDay = day;
		if (dateMonth < 10 && dateDay < 10) {
			txDateAndWeekDay.setText(new StringBuilder().append(dateYear)
					.append("-0").append(dateMonth).append("-0")
					.append(dateDay).append(" 星期")
					.append(DatePicker.getDayOfWeekCN(day_of_week)).toString());
		} else if (dateMonth >= 10 && dateDay < 10) {
			txDateAndWeekDay.setText(new StringBuilder().append(dateYear)
					.append("-").append(dateMonth).append("-0").append(dateDay)
					.append(" 星期").append(DatePicker.getDayOfWeekCN(day_of_week))
					.toString());
		} else if (dateMonth < 10 && dateDay >= 10) {
			txDateAndWeekDay.setText(new StringBuilder().append(dateYear)
					.append("-0").append(dateMonth).append("-").append(dateDay)
					.append(" 星期").append(DatePicker.getDayOfWeekCN(day_of_week))
					.toString());
		} else {
			txDateAndWeekDay.setText(new StringBuilder().append(dateYear)
					.append("-").append(dateMonth).append("-").append(dateDay)
					.append(" 星期").append(DatePicker.getDayOfWeekCN(day_of_week))
					.toString());
		}
	}
}
