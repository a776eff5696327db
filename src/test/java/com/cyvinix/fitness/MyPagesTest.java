/*
 * Covers screens reached from the My tab: the message list and a single message, binding a new
 * phone number, and course settings with its editor. Each test starts from a reset FitnessServer
 * with 13800000000 logged in. Changes are checked both on screen and by reading the server back
 * through getJson. Child screens are opened with startNext and filled in, and their results are
 * delivered to the caller with returnResult.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Messages, phone binding and course settings, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyPagesTest {

	@Before
	public void setUp() throws Exception {
		// The server is reset before logIn so the login runs against seeded data.
		AppTestSupport.freshServer();
		AppTestSupport.logIn("13800000000");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void newMessagesAreListedAndATappedOneIsShown() throws Exception {
		MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		AppTestSupport.waitIdle(messages);
		// waitIdle covers the request; the extra looper idle applies the adapter update so the
		// list's children exist.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) messages.findViewById(R.id.full_list);
		// listNewMsg returns three messages; row 1 is compared with the server's second one.
		assertEquals(3, list.getChildCount());
		JsonObject sent = AppTestSupport.getJson("/coach/listNewMsg?coachId=1").getAsJsonArray("msgs").get(1)
				.getAsJsonObject();
		assertEquals("新会员购买课程", text(list.getChildAt(1), R.id.message_name));
		assertEquals(sent.get("sendTime").getAsString(), text(list.getChildAt(1), R.id.message_time));

		AppTestSupport.clickRow(list, 1);
		CoachMessageShow show = AppTestSupport.startNext(messages);
		// a reload that fails empties the list, and the screen shows that
		messages.handleError("java.net.ConnectException");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getChildCount());
		// The message screen opened before the failure keeps the data it was given, so its title,
		// date and content still match the server's message.
		View screen = show.getWindow().getDecorView();
		assertEquals("新会员购买课程", text(screen, R.id.message_title));
		assertEquals(sent.get("sendTime").getAsString(), text(screen, R.id.message_date));
		assertEquals("会员李四购买了您的瑜伽课程（6节）。", text(screen, R.id.message_content));
	}

	@Test
	public void shortOrTakenPhoneIsRefusedAndANewOneIsBoundAndShownOnTheMyTab() throws Exception {
		// A controller is kept so the main screen can be stopped and later restarted, which must
		// refresh the My tab.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		AppTestSupport.waitIdle(main);
		main.findViewById(R.id.fragment_my).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView my = (ListView) main.findViewById(R.id.listview_my);
		// Row 4 of the My list is 绑定手机.
		AppTestSupport.clickRow(my, 4);
		// Main goes to the background while the binding screen is on top, as on a device.
		mainController.pause().stop();
		final BindingPhoneActivity bind = AppTestSupport.startNext(main);
		// The prompt shows the number currently bound.
		assertTrue(text(bind.getWindow().getDecorView(), R.id.prompt).contains("13800000000"));
		EditText phone = (EditText) bind.findViewById(R.id.phone_number);
		View confirm = bind.findViewById(R.id.confirm2bingding);

		// Ten digits: refused locally with a toast and no request.
		phone.setText("1381111222");
		confirm.performClick();
		assertNull(bind.getCurrentRequest());
		assertEquals("Are you kidding me:( \n please fill in the correct phine number:(", ShadowToast.getTextOfLatestToast());

		// 13900000000 is already bound on the server, which answers with the error shown as
		// binding_phone_is_exist; the screen stays open.
		phone.setText("13900000000");
		confirm.performClick();
		AppTestSupport.waitIdle(bind);
		assertEquals(bind.getString(R.string.binding_phone_is_exist), ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());

		phone.setText("13811112222");
		confirm.performClick();
		// The screen finishes only after the server's reply, so the test polls for that.
		AppTestSupport.waitUntil(() -> bind.isFinishing());
		assertEquals("13811112222", AppTestSupport.getJson("/coach/info?coachId=1").get("mobilePhone").getAsString());
		// Besides the server, the locally saved User carries the new number.
		assertEquals("13811112222", User.getUser(main).getPhone());
		// Bringing main back to the foreground must rebuild the My list with the new number.
		mainController.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(AppTestSupport.findText(my, "13811112222"));
	}

	/** Each shown course row as "type price", joined by " | ". */
	private static String rows(ListView list) {
		// Idles first so posted adapter changes are applied. Only laid-out children are read, so
		// this lists the rows on screen.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			s.append(i > 0 ? " | " : "").append(text(list.getChildAt(i), R.id.course_type)).append(' ')
					.append(text(list.getChildAt(i), R.id.course_price));
		}
		return s.toString();
	}

	/** Opens the course editor's row in SimpleEditActivity, types the text and confirms. */
	private static void editRow(CourseEditActyvity edit, int row, String typed) throws Exception {
		// Opens the clicked row in SimpleEditActivity.
		AppTestSupport.clickRow((ListView) edit.findViewById(R.id.full_list), row);
		SimpleEditActivity simple = AppTestSupport.startNext(edit);
		((EditText) simple.findViewById(R.id.edit_content)).setText(typed);
		// The title bar's custom action confirms the typed text.
		simple.getTitleBar().getCustomAction().performClick();
		AppTestSupport.returnResult(simple, edit);
	}

	private static void save(CourseEditActyvity edit, CourseSettingsActivity settings) throws Exception {
		// The editor's save action checks the fields and finishes the editor only when they pass.
		// Settings then handles the result, and waitIdle lets any request it starts finish.
		edit.getTitleBar().getCustomAction().performClick();
		assertTrue(edit.isFinishing());
		AppTestSupport.returnResult(edit, settings);
		AppTestSupport.waitIdle(settings);
	}

	private static JsonObject serverCourse(int index) throws Exception {
		return AppTestSupport.getJson("/coach/listCourse?coachId=1").getAsJsonArray("courses").get(index)
				.getAsJsonObject();
	}

	@Test
	public void coursesAreListedAddedEditedAndDeletedAndTheListIsCached() throws Exception {
		// The app cache is created before the screen opens; the last part of the test reads the
		// course list back without a request.
		FitnessAPI.createAppCache(AppTestSupport.app());
		CourseSettingsActivity settings = Robolectric.buildActivity(CourseSettingsActivity.class).setup().get();
		AppTestSupport.waitIdle(settings);
		ListView list = (ListView) settings.findViewById(R.id.corse_setting_list);
		assertEquals("增肌 ￥300 | 瑜伽 ￥250", rows(list));

		// The settings screen's custom action opens an empty editor for a new course.
		settings.getTitleBar().getCustomAction().performClick();
		CourseEditActyvity edit = AppTestSupport.startNext(settings);
		AppTestSupport.waitIdle(edit);
		// Row 1 opens the type list, where row 3 is 拳击, as the saved course shows.
		AppTestSupport.clickRow((ListView) edit.findViewById(R.id.full_list), 1);
		SelectionListActivity types = AppTestSupport.startNext(edit);
		AppTestSupport.clickRow((ListView) types.findViewById(R.id.full_list), 3);
		types.getTitleBar().getCustomAction().performClick();
		AppTestSupport.returnResult(types, edit);
		// An empty price is refused at once with input_min_price.
		editRow(edit, 2, "");
		assertEquals(edit.getString(R.string.input_min_price), ShadowToast.getTextOfLatestToast());
		// 150 passes the edit screen, but saving refuses it with the same toast and the editor
		// stays open; 280 is accepted later.
		editRow(edit, 2, "150");
		edit.getTitleBar().getCustomAction().performClick();
		assertEquals(edit.getString(R.string.input_min_price), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		editRow(edit, 2, "280");
		editRow(edit, 3, "周末 私教 课程");
		save(edit, settings);
		assertEquals("增肌 ￥300 | 瑜伽 ￥250 | 拳击 ￥280", rows(list));
		JsonObject added = serverCourse(2);
		assertEquals("拳击", added.get("type").getAsString());
		assertEquals(280, added.get("price").getAsInt());
		assertEquals("周末 私教 课程", added.get("description").getAsString());

		// The edit button of row 2 opens the editor on the course just added.
		list.getChildAt(2).findViewById(R.id.course_edit).performClick();
		// A controller is kept so this editor can be recreated.
		ActivityController<CourseEditActyvity> editCtl = AppTestSupport.startNextController(settings);
		edit = editCtl.get();
		AppTestSupport.waitIdle(edit);
		// the editor is recreated (the phone turned) while the type list is open; the pick still lands
		AppTestSupport.clickRow((ListView) edit.findViewById(R.id.full_list), 1);
		types = AppTestSupport.startNext(edit);
		AppTestSupport.clickRow((ListView) types.findViewById(R.id.full_list), 4);
		types.getTitleBar().getCustomAction().performClick();
		// The request code is read before recreate, because the new instance's shadow has not
		// recorded the earlier start.
		int request = shadowOf(edit).getNextStartedActivityForResult().requestCode;
		edit = editCtl.recreate().get();
		AppTestSupport.waitIdle(edit);
		// The type list's result goes to the recreated editor with the old request code, as after
		// a configuration change; row 4 there is 游泳.
		shadowOf(edit).callOnActivityResult(request, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		editRow(edit, 2, "320");
		editRow(edit, 3, "晚上 一对一");
		save(edit, settings);
		assertEquals("增肌 ￥300 | 瑜伽 ￥250 | 游泳 ￥320", rows(list));
		assertEquals("游泳", serverCourse(2).get("type").getAsString());
		assertEquals(320, serverCourse(2).get("price").getAsInt());
		assertEquals("晚上 一对一", serverCourse(2).get("description").getAsString());

		// Delete asks first; only the dialog's positive button removes the course on the server.
		list.getChildAt(0).findViewById(R.id.course_delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitIdle(settings);
		assertEquals("瑜伽 ￥250 | 游泳 ￥320", rows(list));
		JsonArray left = AppTestSupport.getJson("/coach/listCourse?coachId=1").getAsJsonArray("courses");
		assertEquals(2, left.size());
		assertEquals("瑜伽", left.get(0).getAsJsonObject().get("type").getAsString());

		// A new settings screen shows the list at once and has no request pending.
		CourseSettingsActivity again = Robolectric.buildActivity(CourseSettingsActivity.class).setup().get();
		assertNull(again.getCurrentRequest());
		assertEquals("瑜伽 ￥250 | 游泳 ￥320", rows((ListView) again.findViewById(R.id.corse_setting_list)));
	}
}
