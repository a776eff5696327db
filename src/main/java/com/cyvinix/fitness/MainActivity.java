package com.cyvinix.fitness;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.IonImageHelper;

/**
 * The main screen: the title bar, the content of the chosen tab and the tab bar (Courses,
 * Appointments, My). A tab's fragment is created when the tab is first chosen, and is attached
 * again when the tab comes back, so it sets the title bar and reloads on resume. HTTP results go
 * to the one handle a fragment registers.
 */
public class MainActivity extends BaseActivity {

	public interface HttpResultHandle {
		void onHttpResultOk(JsonObject result);

		void onHttpResultError(String msg);
	}

	private static final int[] TAB_IDS = { R.id.fragment_course, R.id.fragment_appointment, R.id.fragment_my };
	private static final int[] TAB_ICONS = { R.drawable.tab_course_list_selector,
			R.drawable.tab_appointment_selector, R.drawable.tab_my_selector };
	private static final int[] TAB_TITLES = { R.string.title_course, R.string.title_appointment, R.string.title_my };
	private static final String[] TAB_TAGS = { "course", "appointment", "my" };

	private HttpResultHandle mHttpHandle;
	private IonImageHelper mIonImageHelper;
	private int mCurrentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FitnessAPI.createAppCache(this);
		mIonImageHelper = new IonImageHelper(this);
		setContentView(R.layout.activity_main);

		for (int i = 0; i < TAB_IDS.length; i++) {
			View tab = findViewById(TAB_IDS[i]);
			((ImageView) tab.findViewById(R.id.imageview)).setImageResource(TAB_ICONS[i]);
			((TextView) tab.findViewById(R.id.textview)).setText(TAB_TITLES[i]);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		showTab(0);
	}

	private void showTab(int index) {
		if (index == mCurrentTab) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mCurrentTab >= 0) {
			ft.detach(fm.findFragmentByTag(TAB_TAGS[mCurrentTab]));
		}
		Fragment fragment = fm.findFragmentByTag(TAB_TAGS[index]);
		if (fragment == null) {
			ft.add(R.id.realtablecontent, newTabFragment(index), TAB_TAGS[index]);
		} else {
			ft.attach(fragment);
		}
		ft.commit();
		mCurrentTab = index;

		for (int i = 0; i < TAB_IDS.length; i++) {
			View tab = findViewById(TAB_IDS[i]);
			tab.setSelected(i == index);
			((TextView) tab.findViewById(R.id.textview)).setTextColor(getResources().getColor(i == index
					? R.color.navi_bar_button_text_color_selected : R.color.navi_bar_button_text_color_normal));
		}
	}

	private Fragment newTabFragment(int index) {
		switch (index) {
		case 0:
			return new FragmentCourse();
		case 1:
			return new FragmentAppointment();
		default:
			return new FragmentMy();
		}
	}

	public void setFragmentHttpHandle(HttpResultHandle handle) {
		mHttpHandle = handle;
	}

	public IonImageHelper getActivityIonImageHelper() {
		return mIonImageHelper;
	}

	@Override
	protected void handleResult(JsonObject result) {
		if (mHttpHandle != null) {
			mHttpHandle.onHttpResultOk(result);
		}
	}

	@Override
	protected void handleError(String errmsg) {
		super.handleError(errmsg);
		if (mHttpHandle != null) {
			mHttpHandle.onHttpResultError(errmsg);
		}
	}

	/** A request cancelled from the progress dialog ends, with no message, for the tab that waits on it. */
	@Override
	public void cancelAll() {
		super.cancelAll();
		if (mHttpHandle != null && !isDestroyed()) {
			mHttpHandle.onHttpResultError(null);
		}
	}
}
