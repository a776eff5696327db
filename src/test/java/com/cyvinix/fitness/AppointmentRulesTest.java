/*
 * Checks the app's local rules one piece at a time, not through the main screen. Every test starts
 * from a reseeded test server, a logged-in coach and a created app cache folder. The checks cover
 * LocalAppointmentManager's per-month cache files and day filter, StudentsManager on a reply with
 * no members, and SelectionListActivity's list, where a blank first row shifts choice i to row
 * i+1. They also check that CoachEditAppointmentActivity's Send button turns down incomplete or
 * past input without sending a request.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.cyvinix.fitness.data.Appointment;
import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.data.LocalAppointmentManager;
import com.cyvinix.fitness.data.StudentsManager;
import com.cyvinix.fitness.util.FitnessAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the appointment calendar and editor: the month cache, the selection list's shifted rows, Send's refusals. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentRulesTest {

	/**
	 * The order matters: freshServer clears the managers' static singletons before anything uses
	 * them, logIn stores the User, and createAppCache runs before any month file is written to
	 * getAppCacheFolder.
	 */
	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshServer();
		AppTestSupport.logIn("13800000000");
		FitnessAPI.createAppCache(AppTestSupport.app());
	}

	/**
	 * Keeps list order, so the assertions check the order of appointments within a day as well as
	 * which ones are there.
	 */
	private static List<Integer> ids(List<Appointment> list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Appointment a : list) {
			ids.add(a.getId());
		}
		return ids;
	}

	@Test
	public void monthIsKeptInItsOwnFileAndFilteredByDay() throws Exception {
		LocalAppointmentManager m = LocalAppointmentManager.instance(AppTestSupport.app());
		String folder = FitnessAPI.getAppCacheFolder(AppTestSupport.app());
		// A fresh app has no file for March 2024 yet, so loading reports false.
		assertFalse(m.loadLocalMonthAppointments(2024, 3));
		// These straddle midnight: id 1 at 23:59 and id 3 at 00:00 on the 5th, id 2 at 00:00 on
		// the 6th. The day filter must go by calendar date, so the 5th gives [1, 3] in saved order
		// and the 6th gives [2].
		m.saveLocalMonthAppointments("{\"bespeaks\":[{\"id\":1,\"bespeakTime\":\"2024-03-05 23:59:00\"},"
				+ "{\"id\":2,\"bespeakTime\":\"2024-03-06 00:00:00\"},{\"id\":3,\"bespeakTime\":\"2024-03-05 00:00:00\"}]}", 2024, 3);
		m.saveLocalMonthAppointments("{\"bespeaks\":[{\"id\":4,\"bespeakTime\":\"2024-11-05 08:00:00\"}]}", 2024, 11);
		// Files are named yyyyMM.txt with a zero-padded month, so (2024, 3) becomes 202403.txt and
		// (2024, 11) becomes 202411.txt.
		assertTrue(new File(folder, "202403.txt").exists());
		assertTrue(new File(folder, "202411.txt").exists());
		assertEquals(Arrays.asList(1, 3), ids(m.getAppointmentsPerDay(2024, 3, 5)));
		// The Date overload must agree with the year, month, day overload.
		assertEquals(Arrays.asList(2), ids(m.getAppointmentsPerDay(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-06"))));
		assertEquals(Arrays.asList(4), ids(m.getAppointmentsPerDay(2024, 11, 5)));
		// April was never saved, and the answer is an empty list, not null.
		assertTrue(m.getAppointmentsPerDay(2024, 4, 5).isEmpty());

		m.clearAllData(); // memory only: the files bring the months back
		assertTrue(m.getAppointmentsPerDay(2024, 3, 5).isEmpty());
		// Once memory is cleared, loading from the file returns true and restores the same days in
		// the same order.
		assertTrue(m.loadLocalMonthAppointments(2024, 3));
		assertEquals(Arrays.asList(1, 3), ids(m.getAppointmentsPerDay(2024, 3, 5)));
		// The id lookup finds id 2 in the reloaded month even though it is not on the 5th.
		assertEquals(2, m.queryAppointmentById(2).getId());

		m.setMonthApptsDirty(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-20")); // drops that month only
		// Marking the month dirty deletes its file as well as the memory copy. A later load of
		// March fails while November still loads.
		assertFalse(new File(folder, "202403.txt").exists());
		assertTrue(m.getAppointmentsPerDay(2024, 3, 5).isEmpty());
		assertFalse(m.loadLocalMonthAppointments(2024, 3));
		assertTrue(m.loadLocalMonthAppointments(2024, 11));

		// a month whose reply has no bespeaks list: its days are empty and the id lookup passes it by
		m.saveLocalMonthAppointments("{}", 2024, 5);
		// The {} reply must leave empty days rather than throw, through both overloads.
		assertTrue(m.getAppointmentsPerDay(2024, 5, 1).isEmpty());
		assertTrue(m.getAppointmentsPerDay(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01")).isEmpty());
		// Id 4 is in November. The lookup has to pass the bespeaks-less May month to reach it.
		assertEquals(4, m.queryAppointmentById(4).getId());
	}

	@Test
	public void studentsReplyWithoutMembersLeavesAnEmptyList() {
		// A reply without a members list gives a count of 0 and null lookups instead of an
		// exception.
		StudentsManager students = StudentsManager.instance(AppTestSupport.app());
		students.saveLocalStudents("{}");
		assertEquals(0, students.getStudentsCount());
		assertNull(students.getStudentInfoById(1));
	}

	@Test
	public void selectionListRowIsShiftedByOneAndReturnsTheSelectionsIndex() {
		Intent intent = new Intent(AppTestSupport.app(), SelectionListActivity.class)
				.putExtra(SelectionListActivity.SELECTION_SELECTIONS, new String[] { "增肌", "塑形", "瑜伽" })
				.putExtra(SelectionListActivity.SELECTION_SELECTED, 1)
				.putExtra(SelectionListActivity.SELECTION_TITLE, "课程");
		SelectionListActivity sel = Robolectric.buildActivity(SelectionListActivity.class, intent).setup().get();
		ListView list = (ListView) sel.findViewById(R.id.full_list);
		// Four rows: one leading blank row plus the three choices.
		assertEquals(4, list.getCount());
		// Choice index 1, 塑形, sits on row 2 because of the one-row shift.
		assertEquals("塑形", row(list, 2).mKey);
		assertNotNull(row(list, 2).mRValueIcon); // selection 1 is marked on row 2
		AppTestSupport.clickRow(list, 0); // the blank row changes nothing
		assertNotNull(row(list, 2).mRValueIcon);
		// Row 3 holds choice index 2. Clicking it moves the single mark off row 2.
		AppTestSupport.clickRow(list, 3);
		assertNull(row(list, 2).mRValueIcon);
		assertNotNull(row(list, 3).mRValueIcon);
		sel.findViewById(R.id.custom_actions).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		// The result carries the choice index (row 3 minus 1 = 2), not the row position.
		assertEquals(2, shadowOf(sel).getResultIntent().getIntExtra(SelectionListActivity.SELECTION_SELECTED, -1));
	}

	private static ItemOfMultiSetting row(ListView list, int position) {
		return (ItemOfMultiSetting) list.getAdapter().getItem(position);
	}

	/**
	 * setClass keeps the caller's extras on the intent. The screen is returned only once its
	 * courses and students are loaded.
	 */
	private static CoachEditAppointmentActivity openEdit(Intent intent) throws Exception {
		intent.setClass(AppTestSupport.app(), CoachEditAppointmentActivity.class);
		return AppTestSupport.waitLoaded(Robolectric.buildActivity(CoachEditAppointmentActivity.class, intent).setup().get());
	}

	/**
	 * A refusal means three things: the toast shows that message, no GET is in flight, and the
	 * screen stays open.
	 */
	private static void sendIsRefused(CoachEditAppointmentActivity edit, int toast) {
		edit.findViewById(R.id.custom_actions).performClick();
		assertEquals(edit.getString(toast), ShadowToast.getTextOfLatestToast());
		assertNull(edit.getCurrentRequest());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void sendRefusesMissingStudentMissingCourseAndPastTime() throws Exception {
		// APPT_ID -1 opens a blank appointment. A missing student is reported first, before the
		// course.
		CoachEditAppointmentActivity edit = openEdit(new Intent().putExtra(CoachEditAppointmentActivity.APPT_ID, -1));
		sendIsRefused(edit, R.string.must_input_member);
		ListView rows = (ListView) edit.findViewById(R.id.full_list);
		// Row 1 is the student row, and here it opens StudentsListActivity.
		AppTestSupport.clickRow(rows, 1);
		StudentsListActivity students = AppTestSupport.startNext(edit);
		AppTestSupport.clickRow((ListView) students.findViewById(R.id.full_list), 0);
		AppTestSupport.returnResult(students, edit);
		assertEquals("张三", row(rows, 1).mValue);
		// With a student chosen, the next refusal is the missing course.
		sendIsRefused(edit, R.string.must_input_courser);

		// as the Courses tab opens it: student and course given, the time left at "now", already past
		edit = openEdit(new Intent().putExtra(CoachEditAppointmentActivity.MEMBER_ID, 1)
				.putExtra(CoachEditAppointmentActivity.COURSE_ID, 1));
		rows = (ListView) edit.findViewById(R.id.full_list);
		// The MEMBER_ID and COURSE_ID extras fill the student row (1) and the course row (3).
		assertEquals("张三", row(rows, 1).mValue);
		assertEquals("增肌", row(rows, 3).mValue);
		sendIsRefused(edit, R.string.must_input_correct_time);
		// The server still holds only its three seeded appointments, so none of the refused sends
		// created one.
		assertEquals(3, AppTestSupport.getJson("/coach/listBespeak?coachId=1&bDateTime=2000-01-01%2000:00"
				+ "&eDateTime=2100-01-01%2000:00").getAsJsonArray("bespeaks").size());
	}
}
