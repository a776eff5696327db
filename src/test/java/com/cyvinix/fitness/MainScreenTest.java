/*
 * Exercises MainActivity's three tabs after 13800000000 is logged in against a reset
 * FitnessServer. setUp builds the activity and waits for its first load, and tab clicks a tab
 * button and waits likewise. rows and texts flatten adapter rows into comparable strings.
 * assertShowsPhoto polls until a view draws the very Bitmap that ImageBitmapCache holds for a URL.
 * Some tests change server data through getJson, or hold the server to cancel or interrupt a load,
 * then check the screen catches up.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.ImageBitmapCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.server.FitnessServer;

/** The main screen's tabs (Courses, Appointments, My) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Kept so photo URLs can be built from the server's baseUrl.
	 */
	private FitnessServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The order matters: reset the server, save a logged-in user, then build MainActivity,
		// which starts with that user.
		server = AppTestSupport.freshServer();
		AppTestSupport.logIn("13800000000");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first tab's load goes out on setup; waiting here lets every test start from a filled
		// course list.
		AppTestSupport.waitIdle(main);
	}

	private void tab(int id) throws Exception {
		main.findViewById(id).performClick();
		AppTestSupport.waitIdle(main);
	}

	/**
	 * Tabs differ both in the centred title text and in whether the title bar's custom-action area
	 * is View.GONE or View.VISIBLE, so both are checked.
	 */
	private void assertTitle(String title, int customActionVisibility) {
		assertEquals(title, ((TextView) main.findViewById(R.id.title_center)).getText().toString());
		assertEquals(customActionVisibility, main.findViewById(R.id.custom_actions).getVisibility());
	}

	/** Every row of the list as the adapter builds it: a row's texts joined by spaces, rows by '|'. */
	private static String rows(AdapterView<?> list) {
		// Idles the main looper first so posted adapter updates are applied before rows are built.
		shadowOf(Looper.getMainLooper()).idle();
		String all = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh through getView with no recycled view, so rows not laid out
			// are included too. For example, rows yielding 增肌 13/20 and 瑜伽 6/14 give 增肌 13/20|瑜伽
			// 6/14.
			all += (i > 0 ? "|" : "") + texts(list.getAdapter().getView(i, null, list)).trim();
		}
		return all;
	}

	private static String texts(View view) {
		// Depth first over the view tree. Each TextView adds its text plus a space, a ViewGroup
		// adds its children's texts in order, and any other view adds nothing. rows trims the
		// trailing space.
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		String all = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all += texts(((ViewGroup) view).getChildAt(i));
		}
		return all;
	}

	/** Waits until the view shows the downloaded photo of the given URL. */
	private void assertShowsPhoto(final String url, final View view) throws Exception {
		AppTestSupport.waitUntil(() -> {
			// Uses an ImageView's drawable or a TextView's left compound drawable.
			BitmapDrawable shown = (BitmapDrawable) (view instanceof ImageView ? ((ImageView) view).getDrawable()
					: ((TextView) view).getCompoundDrawables()[0]);
			// Identity against the cached bitmap proves the view draws that cache entry, not just
			// any image.
			return shown != null && ImageBitmapCache.getInstance().getBitmap(url) == shown.getBitmap();
		});
	}

	@Test
	public void tabsSwitchContentAndTitleAndATabShownAgainReloads() throws Exception {
		FragmentManager fm = main.getSupportFragmentManager();
		Fragment courses = fm.findFragmentById(R.id.realtablecontent);
		assertTrue(courses instanceof FragmentCourse);
		assertNull(fm.findFragmentByTag("my")); // created when its tab is first shown
		assertTitle("课程", View.GONE);
		// The two seeded courses with their counts, in list order.
		assertEquals("增肌 13/20|瑜伽 6/14", rows((AdapterView<?>) main.findViewById(R.id.expand_listview)));

		tab(R.id.fragment_appointment);
		assertTitle("预约", View.VISIBLE);
		// The courses fragment is detached rather than removed, so expand_listview leaves the
		// hierarchy while the same instance survives; the later assertSame relies on that.
		assertTrue(courses.isDetached());
		assertNull(main.findViewById(R.id.expand_listview));
		assertTrue(main.findViewById(R.id.view_calendar).isShown());

		tab(R.id.fragment_my);
		assertTitle("我的", View.GONE);
		assertTrue(fm.findFragmentByTag("my") instanceof FragmentMy);
		assertTrue(main.findViewById(R.id.listview_my).isShown());

		// 张三's open appointment is signed in behind the app's back: 8 -> 7 lessons left in 增肌
		AppTestSupport.getJson("/coach/confirm?coachId=1&courseId=1&memberId=1&bespeakId=1");
		// Showing the courses tab again reattaches the same fragment and reloads it, so the
		// sign-in made on the server appears as 12/20.
		tab(R.id.fragment_course);
		assertSame(courses, fm.findFragmentById(R.id.realtablecontent));
		assertTitle("课程", View.GONE);
		assertEquals("增肌 12/20|瑜伽 6/14", rows((AdapterView<?>) main.findViewById(R.id.expand_listview)));

		// a hidden back button or action shows again when asked to
		TitleBar bar = main.getTitleBar();
		// After hideBackButton, showBackButton must restore back_actions. showCustomAction_Text
		// must make custom_actions visible even on a tab where it was GONE.
		bar.hideBackButton();
		bar.showBackButton(R.drawable.back_arrow, R.string.title_my);
		assertEquals(View.VISIBLE, main.findViewById(R.id.back_actions).getVisibility());
		bar.showCustomAction_Text(R.string.save);
		assertTitle("课程", View.VISIBLE);
	}

	@Test
	public void anotherScreenClosingWhileTheMainScreenWaitsLeavesItsRequestGoing() throws Exception {
		// Holding the server keeps listBespeak unanswered while another activity runs its whole
		// lifecycle and is destroyed; the main screen's request must survive that.
		synchronized (AppTestSupport.holdServer()) {
			main.findViewById(R.id.fragment_appointment).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// getCurrentRequest exposes the pending URL, confirming the appointment load is the
			// one held.
			assertTrue(main.getCurrentRequest().contains("listBespeak"));
			Robolectric.buildActivity(MessageListActivity.class).setup().pause().stop().destroy();
		}
		AppTestSupport.waitIdle(main);
		assertTodaysAppointmentsWithPhotos();
	}

	@Test
	public void aLoadCancelledFromTheProgressDialogIsMadeAgainWhenTheTabComesBack() throws Exception {
		synchronized (AppTestSupport.holdServer()) {
			main.findViewById(R.id.fragment_appointment).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The progress dialog is cancelled while the reply is held. Showing the tab again
			// later must issue the load anew.
			ShadowDialog.getLatestDialog().cancel();
		}
		AppTestSupport.waitIdle(main);
		tab(R.id.fragment_course);
		tab(R.id.fragment_appointment);
		assertTodaysAppointmentsWithPhotos();
	}

	private void assertTodaysAppointmentsWithPhotos() throws Exception {
		ListView appts = (ListView) main.findViewById(R.id.listview_appointment);
		// Two appointments, with member2's row first and member1's second, each row's
		// personal-info view showing that member's head photo.
		assertEquals(2, appts.getCount());
		assertShowsPhoto(server.baseUrl() + "/photos/seed_member2_head.png", appts.getChildAt(0).findViewById(R.id.sub_item_personalinfo));
		assertShowsPhoto(server.baseUrl() + "/photos/seed_member1_head.png", appts.getChildAt(1).findViewById(R.id.sub_item_personalinfo));
	}

	@Test
	public void coursesExpandToMembersAndOrderIconOpensNewAppointmentForThatMemberAndCourse() throws Exception {
		ListView list = (ListView) main.findViewById(R.id.expand_listview);
		// Group 1 (瑜伽) is expanded before group 0 so its position is still 1; expanding 0 first
		// would push 瑜伽 down past 增肌's children.
		AppTestSupport.clickRow(list, 1);
		AppTestSupport.clickRow(list, 0);
		assertEquals("增肌 13/20|张三 8/10|李四 5/10|瑜伽 6/14|李四 6/6|王五 0/8", rows(list));
		assertShowsPhoto(server.baseUrl() + "/photos/seed_member1_head.png",
				list.getChildAt(1).findViewById(R.id.child_image_student));
		assertShowsPhoto(server.baseUrl() + "/photos/seed_member2_head.png",
				list.getChildAt(2).findViewById(R.id.child_image_student));

		// With both groups open, the order is 0 增肌, 1 张三, 2 李四, 3 瑜伽, 4 李四, 5 王五.
		list.getChildAt(5).findViewById(R.id.child_image_appointment).performClick(); // 王五 in 瑜伽
		Intent order = shadowOf(main).peekNextStartedActivity();
		// 3 and 2 are the ids of 王五 and 瑜伽 in the seeded data.
		assertEquals(3, order.getIntExtra(CoachEditAppointmentActivity.MEMBER_ID, -1));
		assertEquals(2, order.getIntExtra(CoachEditAppointmentActivity.COURSE_ID, -1));
		final CoachEditAppointmentActivity edit = AppTestSupport.startNext(main);
		final ListView editRows = (ListView) edit.findViewById(R.id.full_list);
		// The editor fills its rows asynchronously, so the test polls until they show the preset
		// member and course.
		AppTestSupport.waitUntil(() -> rows(editRows).contains("|预约学员 王五||课程 瑜伽|"));
	}

	@Test
	public void myRowsFollowItemOrderAndOpenTheirScreensAndAboutOpensBrowser() throws Exception {
		tab(R.id.fragment_my);
		ListView list = (ListView) main.findViewById(R.id.listview_my);
		// Empty segments are rows without text: 0, 2, 6, 10 and 12. Row 1 is the name, 3 to 5 are
		// messages, phone and gym, 7 to 9 are album, course settings and about, and 11 is logout.
		assertEquals("|王教练||消息通知 0|绑定手机 13800000000|健身房 动力健身馆||个人相册|课程设置|关于我们||退出登录|",
				rows(list).replace(" |", "|"));
		assertShowsPhoto(User.getUser(main).getHeadPhoto(), list.getChildAt(1).findViewById(R.id.item_sub_text_title));

		// Indexed by row position. null means the click starts no activity, which covers the
		// textless rows and the gym row; otherwise the entry is the activity class the row must
		// open.
		Class<?>[] targets = { null, CoachMyResumeActivity.class, null, MessageListActivity.class,
				BindingPhoneActivity.class, null, null, CoachAlbumListActivity.class, CourseSettingsActivity.class };
		for (int i = 0; i < targets.length; i++) {
			AppTestSupport.clickRow(list, i);
			// getNextStartedActivity consumes the intent, so each step sees only the activity its
			// own click started.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals("row " + i, targets[i] == null ? null : targets[i].getName(),
					started == null ? null : started.getComponent().getClassName());
		}
		AppTestSupport.clickRow(list, 9);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals(FitnessAPI.ABOUT_US_URL, about.getDataString());
		// With no component set, the about row fires an implicit ACTION_VIEW for the URL rather
		// than opening an app screen.
		assertNull(about.getComponent());
	}

	@Test
	public void logoutAsksThenClearsUserAndCachesAndOpensLogin() throws Exception {
		// The course members file written during setUp's load must be gone after logout.
		File cache = new File(main.getFilesDir(), "course_members.txt");
		assertTrue(cache.exists());
		tab(R.id.fragment_my);
		// Row 11 is 退出登录.
		AppTestSupport.clickRow((ListView) main.findViewById(R.id.listview_my), 11);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.logoff_confirm), shadowOf(ask).getMessage().toString());
		assertEquals("王教练", User.getUser(main).getName());

		// Only the positive button logs out; until then the user is still saved, as checked just
		// above.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(User.getUser(main));
		assertFalse(cache.exists());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
