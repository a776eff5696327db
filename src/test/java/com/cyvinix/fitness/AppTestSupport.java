package com.cyvinix.fitness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyvinix.fitness.data.CoachCourseTypesDataBase;
import com.cyvinix.fitness.data.CoachCoursesManager;
import com.cyvinix.fitness.data.CoachMessageManager;
import com.cyvinix.fitness.data.CourseAndMemberslistManager;
import com.cyvinix.fitness.data.LocalAppointmentManager;
import com.cyvinix.fitness.data.StudentsManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.ImageBitmapCache;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import stubs.server.FitnessServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Shared test set-up: the backend stand-in (stubs/server) started once per JVM, with FitnessAPI
 * pointed at it through the fitness.server property before FitnessAPI loads; the app's static
 * caches dropped between tests (each test has a new Application and files dir); and waiting for
 * HTTP replies, which arrive through the paused main looper.
 */
public final class AppTestSupport {
	private static FitnessServer sServer;

	private AppTestSupport() {
	}

	/** Starts the stand-in once, re-seeds its data and clears the app's static state. */
	public static FitnessServer freshServer() throws Exception {
		if (sServer == null) {
			sServer = FitnessServer.start(0);
			System.setProperty("fitness.server", sServer.baseUrl());
		}
		sServer.reset();
		for (Class<?> c : new Class<?>[] { LocalAppointmentManager.class, StudentsManager.class,
				CoachCoursesManager.class, CourseAndMemberslistManager.class, CoachCourseTypesDataBase.class,
				CoachMessageManager.class, ImageBitmapCache.class, User.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c
						|| f.getName().equals("mMessagesData")) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		return sServer;
	}

	/** The stand-in's lock: while a test holds it, replies wait, as on a slow network. */
	public static Object holdServer() throws Exception {
		Field lock = FitnessServer.class.getDeclaredField("lock");
		lock.setAccessible(true);
		return lock.get(sServer);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs the coach in through the stand-in's calls and stores the User, as LoginActivity does. */
	public static User logIn(String phone) throws Exception {
		String code = getJson("/captcha?phone=" + phone).get("resmsg").getAsString();
		User.saveUser(app(), getJson("/coach/login?phone=" + phone + "&vcode=" + code));
		return User.getUser(app());
	}

	public static JsonObject getJson(String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(sServer.baseUrl() + pathAndQuery).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
	}

	/** Runs the main looper until the condition holds (HTTP replies come in on other threads). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// counted in rounds: Robolectric's clock stands still while the looper is paused
		for (int round = 0; round < 1000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Waits until the activity has no GET in flight. */
	public static void waitIdle(final BaseActivity activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getCurrentRequest() == null;
			}
		});
	}

	/** Waits until the appointment screen has its courses and students and no GET in flight. */
	public static <T extends CoachEditAppointmentActivity> T waitLoaded(final T edit) throws Exception {
		waitUntil(() -> edit.getCurrentRequest() == null && StudentsManager.instance(edit).isLocalDataReady()
				&& CoachCoursesManager.getInstanceFromLocal(edit).isLocalDataReady());
		return edit;
	}

	/** Starts the activity that the given one started last, with its intent. */
	public static <T extends Activity> T startNext(Activity from) throws Exception {
		return AppTestSupport.<T>startNextController(from).get();
	}

	/** As startNext, keeping the controller, for a test that drives the activity's lifecycle. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startNextController(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity started from " + from);
		}
		Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Hands the result of a finished activity back to the one that started it for a result. */
	public static void returnResult(Activity from, Activity to) {
		Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	public static void clickRow(AdapterView<?> list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first TextView under root whose text equals text, or null. */
	public static TextView findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
