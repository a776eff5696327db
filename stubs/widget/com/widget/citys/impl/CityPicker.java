// Small stand-in for outside province/city/county wheel widget code that no registry serves, written from the app's calls.
package com.widget.citys.impl;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.cyvinix.fitness.R;

/**
 * Three linked wheels (province, city, county) over the NumberPickers of view_citypicker.xml and a
 * small built-in table. The result reads "province | city | county".
 */
public class CityPicker {
	private static final String[] PROVINCES = {"北京", "上海", "广东", "浙江"};
	private static final String[][] CITIES = {{"北京"}, {"上海"}, {"广州", "深圳"}, {"杭州"}};
	private static final String[][][] COUNTIES = {
			{{"朝阳区", "海淀区", "东城区"}},
			{{"浦东新区", "徐汇区"}},
			{{"天河区", "越秀区"}, {"南山区", "福田区"}},
			{{"西湖区", "上城区"}}};

	private final NumberPicker mProvince;
	private final NumberPicker mCity;
	private final NumberPicker mCounty;
	private final OnChangeListener mListener;

	public interface OnChangeListener {
		void onChange(String result);
	}

	public CityPicker(Context context, View pickerView, OnChangeListener listener) {
		mListener = listener;
		mProvince = (NumberPicker) pickerView.findViewById(R.id.wheelcity_country);
		mCity = (NumberPicker) pickerView.findViewById(R.id.wheelcity_city);
		mCounty = (NumberPicker) pickerView.findViewById(R.id.wheelcity_ccity);
		fill(mProvince, PROVINCES);
		fill(mCity, CITIES[0]);
		fill(mCounty, COUNTIES[0][0]);
		NumberPicker.OnValueChangeListener l = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker == mProvince) {
					fill(mCity, CITIES[newVal]);
					fill(mCounty, COUNTIES[newVal][0]);
				} else if (picker == mCity) {
					fill(mCounty, COUNTIES[mProvince.getValue()][newVal]);
				}
				notifyChange();
			}
		};
		mProvince.setOnValueChangedListener(l);
		mCity.setOnValueChangedListener(l);
		mCounty.setOnValueChangedListener(l);
		notifyChange();
	}

	private static void fill(NumberPicker p, String[] values) {
		p.setDisplayedValues(null);
		p.setMinValue(0);
		p.setMaxValue(values.length - 1);
		p.setDisplayedValues(values);
		p.setValue(0);
	}

	private static String current(NumberPicker p) {
		return p.getDisplayedValues()[p.getValue()];
	}

	private void notifyChange() {
		if (mListener != null)
			mListener.onChange(getResult());
	}

	public String getResult() {
		return current(mProvince) + " | " + current(mCity) + " | " + current(mCounty);
	}
}
