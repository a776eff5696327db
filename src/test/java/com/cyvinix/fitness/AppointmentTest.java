/*
 * Drives MainActivity's Appointments tab and CoachEditAppointmentActivity end to end against the
 * test server's seeded data. The tests cover the calendar's drawing and touch handling, the
 * per-month downloads and their cache files, and creating, changing, signing in and cancelling
 * appointments. setUp gives each test a reseeded server, a logged-in coach and the main screen on
 * that tab. Helpers act as a user would: they tap days by their coordinates, click list rows, and
 * fill in sub-screens and dialogs. Results come back through the screen's rows and the server's
 * own listBespeak reply. A screen opened from another is built from the intent that screen
 * recorded, and its result is passed back by hand with returnResult.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cyvinix.fitness.data.ItemOfApopointment;
import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.util.FitnessAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The Appointments tab and CoachEditAppointmentActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {
	/**
	 * Kept so that comeBack can run the main screen through stop and restart.
	 */
	private ActivityController<MainActivity> mainCtl;
	private MainActivity main;
	/**
	 * Looked up after the tab is shown. The first test looks them up again after switching tabs
	 * back.
	 */
	private CalendarView calendar;
	private ListView appts;

	/** Logs in, opens the main screen and its Appointments tab, which loads this month. */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshServer();
		AppTestSupport.logIn("13800000000");
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		// Waits for the main screen's first GET to end before switching tabs. The second wait
		// covers this month's appointment download.
		AppTestSupport.waitIdle(main);
		main.findViewById(R.id.fragment_appointment).performClick();
		AppTestSupport.waitIdle(main);
		calendar = (CalendarView) main.findViewById(R.id.view_calendar);
		appts = (ListView) main.findViewById(R.id.listview_appointment);
	}

	@Test
	public void calendarMonthsDaysAndAppointmentList() throws Exception {
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_MONTH);
		// The seeded data puts two appointments on today and appointment 3 on day 1, or on day 2
		// when today is the 1st.
		int otherDay = today == 1 ? 2 : 1; // the seeded appointment 3
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(now.getTime()), text(R.id.title_calendar));
		// weekday header over the month's days; today selected (disc) and marked (dot), the other day marked
		Canvas canvas = new Canvas();
		// ShadowCanvas records draw calls instead of pixels, so the drawn text and circles can be
		// read back.
		calendar.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(main.getResources().getStringArray(R.array.week)[0], drawn.getDrawnTextEvent(0).text);
		// Events 0 to 6 are the weekday labels, so event 7 is day 1.
		assertEquals("1", drawn.getDrawnTextEvent(7).text);
		// One text per weekday plus one per day of the month. A 31-day month gives 38, so nothing
		// is drawn for days of other months.
		assertEquals(7 + now.getActualMaximum(Calendar.DAY_OF_MONTH), drawn.getTextHistoryCount());
		List<Integer> circled = new ArrayList<Integer>();
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			// dayAt maps each circle's centre back to its day number.
			circled.add(dayAt(drawn.getDrawnCircle(i).centerX, drawn.getDrawnCircle(i).centerY));
		}
		// Three circles: today twice (selection disc plus appointment dot) and the other day once.
		// Both lists are sorted because the drawing order is not part of the rule.
		List<Integer> expected = Arrays.asList(otherDay, today, today);
		Collections.sort(circled);
		Collections.sort(expected);
		assertEquals(expected, circled);
		// today's list: time (24-hour clock), student, lessons left/bought, photo
		assertEquals(Arrays.asList("09:00\n10:00", "14:30\n15:30"), times());
		ItemOfApopointment row = (ItemOfApopointment) appts.getAdapter().getItem(1);
		// The row reads name, a newline, then left/bought, here 8 of 10.
		assertEquals("张三\n8/10", row.mPersonalInfo);
		assertTrue(row.mPhotoUrl.endsWith("seed_member1_head.png"));

		tapDay(otherDay);
		assertEquals(Arrays.asList("10:00\n11:00"), times());
		assertEquals("李四\n6/6", ((ItemOfApopointment) appts.getAdapter().getItem(0)).mPersonalInfo);

		// next month: downloaded once, then read from its cache file
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		// While the server lock is held, the reply cannot arrive. That keeps the request in flight
		// for the getCurrentRequest check and the move back to this month.
		synchronized (AppTestSupport.holdServer()) {
			main.findViewById(R.id.button_calendar_right).performClick();
			assertEquals(new SimpleDateFormat("yyyy年MM月").format(next.getTime()), text(R.id.title_calendar));
			// The month's download starts at the 1st of that month.
			assertTrue(main.getCurrentRequest().contains("listBespeak?coachId=1&bDateTime="
					+ new SimpleDateFormat("yyyy-MM-01").format(next.getTime())));
			// back to this month before the reply, which still goes to next month's file
			main.findViewById(R.id.button_calendar_left).performClick();
		}
		AppTestSupport.waitIdle(main);
		assertTrue(monthFile(next).exists());
		assertEquals(Arrays.asList("10:00\n11:00"), times()); // the other day, still selected
		// Next month now comes from its cache file, so no request is made. It has no seeded
		// appointments, which leaves the list empty.
		main.findViewById(R.id.button_calendar_right).performClick();
		assertNull(main.getCurrentRequest());
		assertEquals(0, appts.getCount());
		// on two months before the reply: the month shown is fetched after it
		synchronized (AppTestSupport.holdServer()) {
			main.findViewById(R.id.button_calendar_right).performClick();
			main.findViewById(R.id.button_calendar_right).performClick();
		}
		AppTestSupport.waitIdle(main);
		Calendar later = (Calendar) next.clone();
		later.add(Calendar.MONTH, 2);
		// Three months ahead of now, the shown month, got its file once the earlier reply came in.
		assertTrue(monthFile(later).exists());
		main.findViewById(R.id.button_calendar_left).performClick();
		main.findViewById(R.id.button_calendar_left).performClick();
		// Both months stepped back through are cached, so neither step asks the server.
		assertNull(main.getCurrentRequest());
		// the tab shown again keeps its month, in the bar too
		main.findViewById(R.id.fragment_course).performClick();
		AppTestSupport.waitIdle(main);
		main.findViewById(R.id.fragment_appointment).performClick();
		AppTestSupport.waitIdle(main);
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(next.getTime()), text(R.id.title_calendar));
		// Looked up again because the tab was shown anew.
		calendar = (CalendarView) main.findViewById(R.id.view_calendar);
		appts = (ListView) main.findViewById(R.id.listview_appointment);
		main.findViewById(R.id.button_calendar_left).performClick();
		// This month and next month are both cached, so moving either way sends nothing.
		assertNull(main.getCurrentRequest());
		main.findViewById(R.id.button_calendar_right).performClick();
		assertNull(main.getCurrentRequest());
		main.findViewById(R.id.button_calendar_left).performClick();

		tapDay(today);
		// Row 1 is today's 14:30 appointment, which has id 1.
		AppTestSupport.clickRow(appts, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(CoachEditAppointmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra(CoachEditAppointmentActivity.APPT_ID, 0));
		main.findViewById(R.id.custom_actions).performClick();
		// The action button on the main screen opens the editor for a new appointment, marked by
		// APPT_ID -1.
		assertEquals(-1, shadowOf(main).getNextStartedActivity().getIntExtra(CoachEditAppointmentActivity.APPT_ID, 0));
	}

	@Test
	public void newAppointmentIsSentAndShowsOnItsDay() throws Exception {
		// 10:00 on the 15th of next month.
		Calendar day = nextMonthDay15(10);
		// Shows next month first, so its cache file exists before the send.
		main.findViewById(R.id.button_calendar_right).performClick();
		AppTestSupport.waitIdle(main);
		main.findViewById(R.id.custom_actions).performClick();
		CoachEditAppointmentActivity edit = openEdit();

		AppTestSupport.clickRow(list(edit), 3); // course: all courses
		SelectionListActivity courses = AppTestSupport.startNext(edit);
		// With no student yet, the course list offers every course type.
		assertEquals(Arrays.asList("增肌", "瑜伽"), Arrays.asList(courses.getIntent().getStringArrayExtra("selections")));
		// Row 2 is 瑜伽, because row 0 is the blank row.
		choose(courses, 2, edit); // 瑜伽
		AppTestSupport.clickRow(list(edit), 1); // student: that course's students
		// Picking a course makes the student row fetch that course's students, so the test waits
		// for that GET.
		AppTestSupport.waitIdle(edit);
		StudentsListActivity students = AppTestSupport.startNext(edit);
		assertEquals(2, list(students).getCount());
		AppTestSupport.clickRow(list(students), 0);
		AppTestSupport.returnResult(students, edit);
		assertEquals("李四", value(edit, 1));
		AppTestSupport.clickRow(list(edit), 3); // course again: the courses 李四 bought, 瑜伽 marked
		AppTestSupport.waitIdle(edit);
		courses = AppTestSupport.startNext(edit);
		// Once 李四 is chosen, the list holds that student's courses, with 瑜伽 (index 1) still
		// marked.
		assertEquals(1, courses.getIntent().getIntExtra("selected", -1));
		choose(courses, 1, edit); // 增肌
		assertEquals("增肌", value(edit, 3));
		setTime(edit, day);
		// Row 5 is the note, sent as hint. Row 6 is the record.
		editText(edit, 5, "带水");
		editText(edit, 6, "第一次课");
		assertEquals("带水", value(edit, 5));

		edit.findViewById(R.id.custom_actions).performClick();
		AppTestSupport.waitIdle(edit);
		assertEquals(edit.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// A successful send drops the cached file for the appointment's month, so the tab has to
		// download it again.
		assertFalse(monthFile(day).exists());
		// The new appointment gets id 4, after the three seeded ones.
		JsonObject made = bespeak(4);
		// Member 2 is 李四 and course 1 is 增肌, as chosen above.
		assertEquals(2, made.get("memberId").getAsInt());
		assertEquals(1, made.get("courseId").getAsInt());
		assertEquals(stamp(day), made.get("bespeakTime").getAsString());
		assertEquals("带水", made.get("hint").getAsString());
		assertEquals("第一次课", made.get("record").getAsString());

		comeBack();
		tapDay(15);
		assertEquals(Arrays.asList("10:00\n11:00"), times());
		// The new appointment shows at 10:00 with 李四's lessons left/bought as 5/10.
		assertEquals("李四\n5/10", ((ItemOfApopointment) appts.getAdapter().getItem(0)).mPersonalInfo);
	}

	@Test
	public void openAppointmentIsChangedSignedInAndCancelled() throws Exception {
		Calendar day = nextMonthDay15(10);
		// Creates appointment 4 straight on the server, open, at 10:00 on next month's 15th. The
		// space in the timestamp is sent as %20.
		AppTestSupport.getJson("/coach/createBespeak?coachId=1&memberId=2&courseId=2&btime="
				+ stamp(day).replace(" ", "%20")); // appointment 4, open, for the cancel
		AppTestSupport.clickRow(appts, 1); // today 14:30, 张三
		CoachEditAppointmentActivity edit = openEdit();
		// An open appointment keeps the Send label.
		assertEquals(edit.getString(R.string.send), ((TextView) edit.findViewById(R.id.custom_actions)).getText().toString());
		// On a saved appointment, the student row opens StudentInfoActivity instead of the student
		// list.
		AppTestSupport.clickRow(list(edit), 1);
		StudentInfoActivity info = AppTestSupport.startNext(edit);
		// Row 3 is the phone row. Clicking it starts ACTION_CALL with a tel: URI holding the
		// seeded number.
		AppTestSupport.clickRow(list(info), 3);
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000001", call.getDataString());

		editText(edit, 5, "带毛巾");
		// Moves appointment 1 to 11:00 on the same day as appointment 4.
		day.set(Calendar.HOUR_OF_DAY, 11);
		setTime(edit, day);
		edit.findViewById(R.id.custom_actions).performClick();
		AppTestSupport.waitIdle(edit);
		assertTrue(edit.isFinishing());
		assertEquals("带毛巾", bespeak(1).get("hint").getAsString());
		assertEquals(stamp(day), bespeak(1).get("bespeakTime").getAsString());

		comeBack();
		// The changed appointment is now in next month, which the tab downloads again.
		main.findViewById(R.id.button_calendar_right).performClick();
		AppTestSupport.waitIdle(main);
		tapDay(15);
		// Both appointments on the 15th, in time order: appointment 4 at 10:00, then appointment 1
		// at 11:00.
		assertEquals(Arrays.asList("10:00\n11:00", "11:00\n12:00"), times());
		AppTestSupport.clickRow(appts, 1); // appointment 1 at its new time
		edit = openEdit();
		// Row 8 signs the appointment in. It asks for confirmation first.
		AppTestSupport.clickRow(list(edit), 8);
		confirm(edit);
		assertEquals(1, bespeak(1).get("status").getAsInt());
		// Status becomes 1, and the lesson count drops from 8 to 7.
		assertEquals(7, bespeak(1).get("number").getAsInt());

		comeBack();
		AppTestSupport.clickRow(appts, 0); // appointment 4
		edit = openEdit();
		// Row 10 cancels the appointment, again behind a confirmation.
		AppTestSupport.clickRow(list(edit), 10);
		confirm(edit);
		// The cancelled appointment is gone from the server.
		assertNull(bespeak(4));
	}

	@Test
	public void finishedAppointmentIsReadOnly() throws Exception {
		AppTestSupport.clickRow(appts, 0); // today 09:00, finished
		CoachEditAppointmentActivity edit = openEdit();
		ListView rows = list(edit);
		// Ten rows, so a finished appointment has no row 10, the row that cancels an open one.
		assertEquals(10, rows.getCount());
		// Row 8 shows finish instead of offering sign-in.
		assertEquals(edit.getString(R.string.finish), item(edit, 8).mKey);
		assertEquals("完成良好", value(edit, 6));
		for (int i = 0; i < rows.getCount(); i++) {
			// No row shows a right icon, which marks every row as not editable.
			assertNull(item(edit, i).mRValueIcon);
		}
		assertEquals("", ((TextView) edit.findViewById(R.id.custom_actions)).getText().toString());
		// Clicking every row and the empty action button must open no screen, show no new dialog,
		// send no request and leave the screen open.
		Dialog before = ShadowDialog.getLatestDialog();
		for (int i = 0; i < rows.getCount(); i++) {
			AppTestSupport.clickRow(rows, i);
		}
		edit.findViewById(R.id.custom_actions).performClick();
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNull(edit.getCurrentRequest());
		assertFalse(edit.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Each mTime is the start and end time joined by a newline.
	 */
	private List<String> times() {
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < appts.getCount(); i++) {
			times.add(((ItemOfApopointment) appts.getAdapter().getItem(i)).mTime);
		}
		return times;
	}

	/**
	 * The column of the shown month's 1st, where 0 is Sunday, since the header starts with
	 * week[0].
	 */
	private int firstColumn() {
		Calendar c = Calendar.getInstance();
		c.setTime(calendar.getCalendarData());
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/**
	 * The calendar is 7 columns by 7 rows, and row 0 is the weekday header, hence the -1. For
	 * example, with the 1st on Wednesday (3), a circle in column 5 of the second week row gives 7
	 * + 5 - 3 + 1 = 10.
	 */
	private int dayAt(float x, float y) {
		int col = (int) (x * 7 / calendar.getWidth());
		int row = (int) (y * 7 / calendar.getHeight()) - 1;
		return row * 7 + col - firstColumn() + 1;
	}

	/** Taps day D of the shown month as a finger would. */
	private void tapDay(int day) {
		// The inverse of dayAt, aiming at the cell's centre. With the 1st on Wednesday, day 10
		// gives index 12: column 5, and y at 2.5/7 of the height, where the extra 1 skips the
		// header.
		int idx = firstColumn() + day - 1;
		float x = (idx % 7 + 0.5f) * calendar.getWidth() / 7;
		float y = (idx / 7 + 1.5f) * calendar.getHeight() / 7;
		// A tap needs both ACTION_DOWN and ACTION_UP at the same point.
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static File monthFile(Calendar month) {
		// The same yyyyMM.txt name the month cache uses, in the app cache folder.
		return new File(FitnessAPI.getAppCacheFolder(AppTestSupport.app()),
				new SimpleDateFormat("yyyyMM").format(month.getTime()) + ".txt");
	}

	private static Calendar nextMonthDay15(int hour) {
		Calendar c = Calendar.getInstance();
		// Setting the day before adding the month keeps day 15, which every month has. For
		// example, Jan 31 becomes Jan 15, then Feb 15.
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c;
	}

	private static String stamp(Calendar c) {
		// Seconds are fixed at 00 to match what the editor sends. Locale.US keeps ASCII digits.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US).format(c.getTime());
	}

	/** The appointment as the stand-in holds it, or null. */
	private static JsonObject bespeak(int id) throws Exception {
		// The date range covers every appointment the coach has.
		for (JsonElement b : AppTestSupport.getJson("/coach/listBespeak?coachId=1&bDateTime=2000-01-01%2000:00"
				+ "&eDateTime=2100-01-01%2000:00").getAsJsonArray("bespeaks")) {
			if (b.getAsJsonObject().get("id").getAsInt() == id) {
				return b.getAsJsonObject();
			}
		}
		return null;
	}

	/** Brings the main screen back to the front, as when the screen above it closes. */
	private void comeBack() throws Exception {
		// Pause and stop, then restart, start and resume, so whatever the main screen does on
		// coming back runs.
		mainCtl.pause().stop().restart().start().resume();
		AppTestSupport.waitIdle(main);
	}

	/** The appointment screen the main screen started, once its courses and students have come. */
	private CoachEditAppointmentActivity openEdit() throws Exception {
		return AppTestSupport.waitLoaded(AppTestSupport.<CoachEditAppointmentActivity>startNext(main));
	}

	private static ListView list(BaseActivity activity) {
		return (ListView) activity.findViewById(R.id.full_list);
	}

	private static ItemOfMultiSetting item(BaseActivity activity, int position) {
		return (ItemOfMultiSetting) list(activity).getAdapter().getItem(position);
	}

	private static String value(BaseActivity activity, int position) {
		return item(activity, position).mValue;
	}

	/** Picks row p of the selection list, OK, and hands the result back. */
	private static void choose(SelectionListActivity sel, int position, BaseActivity caller) {
		// The row index counts the blank first row.
		AppTestSupport.clickRow(list(sel), position);
		sel.findViewById(R.id.custom_actions).performClick();
		AppTestSupport.returnResult(sel, caller);
	}

	/** The note or record row: types the text in SimpleEditActivity and OKs it. */
	private static void editText(CoachEditAppointmentActivity edit, int row, String text) throws Exception {
		// Clicking the row opens SimpleEditActivity, whose OK sends the text back to the editor.
		AppTestSupport.clickRow(list(edit), row);
		SimpleEditActivity simple = AppTestSupport.startNext(edit);
		((EditText) simple.findViewById(R.id.edit_content)).setText(text);
		simple.findViewById(R.id.custom_actions).performClick();
		AppTestSupport.returnResult(simple, edit);
	}

	/** The time row: sets the picker's wheels in the dialog and OKs it. */
	private static void setTime(CoachEditAppointmentActivity edit, Calendar c) {
		// Row 4 is the time row. Clicking it opens the picker dialog.
		AppTestSupport.clickRow(list(edit), 4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min };
		// Calendar.MONTH counts from 0, so 1 is added for the month wheel.
		int[] values = { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
		for (int i = 0; i < ids.length; i++) {
			((NumberPicker) dialog.findViewById(ids[i])).setValue(values[i]);
		}
		dialog.findViewById(R.id.datepicker_btsure).performClick();
		// The row shows the time in the same form the server stores.
		assertEquals(stamp(c), value(edit, 4));
	}

	/** OK in the confirm dialog, then waits for the reply; the screen closes. */
	private static void confirm(CoachEditAppointmentActivity edit) throws Exception {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		// The positive button sends the request. The screen finishes once the reply arrives.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitIdle(edit);
		assertTrue(edit.isFinishing());
	}
}
