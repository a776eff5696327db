/*
 * Checks the fields of an appointment edit form before it is saved. Each failed check shows a long
 * toast on the owning activity and gives false, and the first failing check wins. The time must be
 * a "yyyy-MM-dd HH:mm:ss" string, seconds optional, that lies strictly after the moment of the
 * check.
 */
package com.cyvinix.fitness.helper;

import android.widget.Toast;

import com.cyvinix.fitness.CoachEditAppointmentActivity;
import com.cyvinix.fitness.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CoachEditAppointmentHelper {
	private CoachEditAppointmentActivity mActivity;
	/**
	 * One formatter per helper. It parses in the device's default time zone and is reused by every
	 * call.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public CoachEditAppointmentHelper(CoachEditAppointmentActivity activity) {
		mActivity = activity;
	}

	/**
	 * Checks run in order: member, course, then time. An index of -1 means nothing was picked.
	 */
	public boolean checkEditDateValid(int selectedMember, int selectedCourse, String time) {
		boolean ret = false;
		if (selectedMember == -1) {
			Toast.makeText(mActivity, mActivity.getString(R.string.must_input_member),
					Toast.LENGTH_LONG).show();
		} else if (selectedCourse == -1) {
			Toast.makeText(mActivity, mActivity.getString(R.string.must_input_courser),
					Toast.LENGTH_LONG).show();
		} else if (time == null) {
			Toast.makeText(mActivity, mActivity.getString(R.string.must_input_correct_time),
					Toast.LENGTH_LONG).show();
		} else {
			Date curDate = new Date();
			Date acurDate = new Date();
			Date bcurDate;
			String compareFormat = "yyyy-MM-dd HH:mm:ss";
			String inputTime = time;
			// A 16-character "yyyy-MM-dd HH:mm" value gets ":00" appended so it fits the
			// 19-character pattern.
			if (time.length() < compareFormat.length()) {
				inputTime = time + ":00";
			}

			try {
				bcurDate = dateFormat.parse(inputTime);
			} catch (ParseException e) {
				// curDate was created before acurDate, so an unparsable time can never be after
				// acurDate and is rejected.
				bcurDate = curDate;
				e.printStackTrace();
			}
			if (!bcurDate.after(acurDate)) {
				Toast.makeText(mActivity, mActivity.getString(R.string.must_input_correct_time),
						Toast.LENGTH_LONG).show();
			} else {
				ret = true;
			}
		}
		return ret;
	}
}
