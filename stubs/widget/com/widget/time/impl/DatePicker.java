// Small stand-in for outside date/time wheel widget code that no registry serves, written from the app's calls.
package com.widget.time.impl;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.NumberPicker;

import com.cyvinix.fitness.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time wheels over the five NumberPickers of view_timepicker.xml: year, month, day, hour, minute.
 */
public class DatePicker {
	private static final String[] WEEK_CN = {"日", "一", "二", "三", "四", "五", "六"};
	private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.US, "%02d", value);
		}
	};

	private final NumberPicker mYear;
	private final NumberPicker mMonth;
	private final NumberPicker mDay;
	private final NumberPicker mHour;
	private final NumberPicker mMin;
	private OnChangeListener mListener;

	public interface OnChangeListener {
		void onChange(int year, int month, int day, int day_of_week);
	}

	public DatePicker(Context context, View pickerView) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		mYear = setup(pickerView, R.id.year, year, year + 5, year, null);
		mMonth = setup(pickerView, R.id.month, 1, 12, now.get(Calendar.MONTH) + 1, TWO_DIGITS);
		mDay = setup(pickerView, R.id.day, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH), TWO_DIGITS);
		mHour = setup(pickerView, R.id.hour, 0, 23, now.get(Calendar.HOUR_OF_DAY), TWO_DIGITS);
		mMin = setup(pickerView, R.id.min, 0, 59, now.get(Calendar.MINUTE), TWO_DIGITS);
		NumberPicker.OnValueChangeListener l = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker == mYear || picker == mMonth)
					mDay.setMaxValue(chosenDate(1).getActualMaximum(Calendar.DAY_OF_MONTH));
				notifyChange();
			}
		};
		NumberPicker[] all = {mYear, mMonth, mDay, mHour, mMin};
		for (NumberPicker p : all)
			p.setOnValueChangedListener(l);
	}

	private static NumberPicker setup(View parent, int id, int min, int max, int value, NumberPicker.Formatter f) {
		NumberPicker p = (NumberPicker) parent.findViewById(id);
		p.setMinValue(min);
		p.setMaxValue(max);
		p.setFormatter(f);
		p.setValue(value);
		return p;
	}

	private Calendar chosenDate(int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(mYear.getValue(), mMonth.getValue() - 1, day);
		return c;
	}

	private void notifyChange() {
		if (mListener != null)
			mListener.onChange(mYear.getValue(), mMonth.getValue(), mDay.getValue(),
					chosenDate(mDay.getValue()).get(Calendar.DAY_OF_WEEK));
	}

	public void setTextSize(int screenHeight) {
		if (Build.VERSION.SDK_INT >= 29) {
			float size = Math.max(12, screenHeight / 40);
			NumberPicker[] all = {mYear, mMonth, mDay, mHour, mMin};
			for (NumberPicker p : all)
				p.setTextSize(size);
		}
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
		notifyChange();
	}

	public String getTime() {
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", mYear.getValue(), mMonth.getValue(),
				mDay.getValue(), mHour.getValue(), mMin.getValue());
	}

	public static String getDayOfWeekCN(int day_of_week) {
		return day_of_week >= 1 && day_of_week <= 7 ? WEEK_CN[day_of_week - 1] : "";
	}
}
