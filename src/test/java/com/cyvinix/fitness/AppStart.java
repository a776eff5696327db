package com.cyvinix.fitness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host: Robolectric launches the activity that the manifest names as
 * launcher, against the backend stand-in (or the server that -Dfitness.server names), then runs
 * the steps given in -Dsteps (separated by ';'), and after the start and each step prints the
 * texts on the screen and writes its picture to target/screens/NN.png. Steps:
 *   type ID TEXT    text into the EditText with id ID
 *   click X         click the view whose text is X (" / " for a line break, as printed), or whose
 *                   id is X when X starts with '@'
 *                   (a list row is clicked as a row, unless the view has its own click
 *                   listener); dialogs on top are searched first
 *   scroll ID N     scroll the list with id ID to its row N
 *   set ID N        set the NumberPicker with id ID (in a dialog or on the screen) to N
 *   picture         answer the camera, gallery or crop program: a picture at its output and OK
 *   back            the back key
 * Run: mvn test -Dtest=AppStart -Dsteps="type phone_number 13800000000;click @get_vcode;click @login"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private IntentForResult external;
	private int shot;
	private int toasts;

	@Test
	public void start() throws Exception {
		if (System.getProperty("fitness.server") == null) {
			AppTestSupport.freshServer();
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(AppTestSupport.app().getPackageName());
		ResolveInfo launcher = AppTestSupport.app().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(AppTestSupport.app(), launcher.activityInfo.name);
		open(main, -1);
		show("start: " + launcher.activityInfo.name);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().length() > 0) {
				run(step.trim());
				show(step.trim());
			}
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		requestCodes.add(requestCode);
	}

	private void run(String step) throws Exception {
		String[] words = step.split(" ", 3);
		String verb = words[0];
		if (verb.equals("type")) {
			((EditText) find(words[1].startsWith("@") ? words[1] : "@" + words[1])).setText(words[2]);
		} else if (verb.equals("set")) {
			((NumberPicker) find("@" + words[1])).setValue(Integer.parseInt(words[2]));
		} else if (verb.equals("click")) {
			View view = find(step.substring(6).trim());
			AdapterView<?> list = listOf(view);
			if (list != null && !view.hasOnClickListeners()) {
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
			} else {
				while (!view.isClickable() && view.getParent() instanceof View) {
					view = (View) view.getParent();
				}
				view.performClick();
			}
		} else if (verb.equals("scroll")) {
			((AbsListView) find("@" + words[1])).setSelection(Integer.parseInt(words[2]));
		} else if (verb.equals("picture")) {
			if (external == null) {
				throw new IllegalStateException("no outside program is waiting for a picture");
			}
			Uri out = external.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.rgb(255, 152, 0));
			FileOutputStream file = new FileOutputStream(new File(out.getPath()));
			picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
			file.close();
			IntentForResult answered = external;
			external = null;
			shadowOf(top()).receiveResult(answered.intent, Activity.RESULT_OK, new Intent().setData(out));
		} else if (verb.equals("back")) {
			top().onBackPressed();
		} else {
			throw new IllegalArgumentException("unknown step: " + step);
		}
		settle();
	}

	/** Lets replies, started activities and finished ones play out until nothing moves. */
	private void settle() throws Exception {
		int quiet = 0;
		while (quiet < 5) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			quiet++;
			Activity top = top();
			IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				if (next.intent.getComponent() != null) {
					open(next.intent, next.requestCode);
				} else {
					System.out.println("outside program asked for: " + next.intent);
					if (next.requestCode >= 0) {
						external = next;
					}
				}
				quiet = 0;
			} else if (top.isFinishing() && stack.size() > 1) {
				ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
				int requestCode = requestCodes.remove(requestCodes.size() - 1);
				done.pause().stop().destroy();
				if (requestCode >= 0) {
					shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				}
				stack.get(stack.size() - 1).restart().start().resume();
				quiet = 0;
			} else if ((top instanceof BaseActivity && ((BaseActivity) top).getCurrentRequest() != null)
					|| (ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
							&& ShadowDialog.getLatestDialog().isShowing())) {
				quiet = 0;
			}
		}
	}

	private List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && !(d instanceof android.app.ProgressDialog)) {
				shown.add(d);
			}
		}
		return shown;
	}

	private View find(String what) {
		List<View> roots = new ArrayList<View>();
		List<Dialog> shown = dialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			roots.add(shown.get(i).getWindow().getDecorView());
		}
		roots.add(top().getWindow().getDecorView());
		for (View root : roots) {
			View found = what.startsWith("@")
					? root.findViewById(top().getResources().getIdentifier(what.substring(1), "id", top().getPackageName()))
					: AppTestSupport.findText(root, what.replace(" / ", "\n"));
			if (found != null) {
				return found;
			}
		}
		throw new IllegalArgumentException("nothing on the screen is " + what);
	}

	private static AdapterView<?> listOf(View view) {
		for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
			if (p instanceof AdapterView) {
				return (AdapterView<?>) p;
			}
		}
		return null;
	}

	/** Prints the texts of the top screen and its dialogs and writes their picture. */
	private void show(String title) throws Exception {
		View decor = top().getWindow().getDecorView();
		int w = decor.getWidth();
		int h = decor.getHeight();
		Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		StringBuilder texts = new StringBuilder();
		collect(decor, texts);
		for (Dialog d : dialogs()) {
			View dv = d.getWindow().getDecorView();
			dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			boolean bottom = (d.getWindow().getAttributes().gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
			canvas.drawColor(0x66000000);
			canvas.save();
			canvas.translate((w - dv.getWidth()) / 2, bottom ? h - dv.getHeight() : (h - dv.getHeight()) / 2);
			dv.draw(canvas);
			canvas.restore();
			texts.append("  [dialog]\n");
			collect(dv, texts);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d.png", shot++));
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + title + "  (" + top().getClass().getSimpleName() + ", " + png + ")");
		System.out.print(texts);
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof NumberPicker) {
			NumberPicker np = (NumberPicker) view;
			String[] shown = np.getDisplayedValues();
			texts.append("  (").append(shown != null ? shown[np.getValue() - np.getMinValue()] : np.getValue()).append(")\n");
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
				texts.append("  [(").append(((EditText) view).getHint()).append(")]\n");
			} else if (text.length() > 0) {
				texts.append(view instanceof EditText ? "  [" + text + "]\n" : "  " + text.toString().replace("\n", " / ") + "\n");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
