/*
 * Keeps two pieces of state, the first day of the displayed month and the selected day, both at
 * midnight so that a day's Date can be compared with equals. setCalendarData sets both, the month
 * arrows move only the displayed month, and a tap selects a day in it. onDraw maps day numbers to
 * grid cells and onTouchEvent maps a tap back through the same arithmetic, so the two must change
 * together. Appointment dots are looked up from the manager for each day on every draw.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvinix.fitness.data.LocalAppointmentManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One month of days: a weekday header row (Sunday first) and a 6 x 7 day grid. The selected day is
 * filled, days with appointments get a dot under the number. Width / 7 per column; the header row
 * and the six week rows share the height equally (height / 7 each).
 */
public class CalendarView extends View {
	private static final int COLOR_TEXT = 0xFF212121;
	private static final int COLOR_HEADER = 0xFF757575;
	private static final int COLOR_SELECTED = 0xFF1565C0;
	private static final int COLOR_DOT = 0xFFFB8C00;
	private Calendar mShown;          // 1st of the shown month, 00:00
	/**
	 * Midnight of the selected day; after the month arrows are used it can lie outside the shown
	 * month, and then no cell is filled.
	 */
	private Date mSelected;
	private boolean mSelectMore = false;
	private LocalAppointmentManager mApptManager;
	private OnItemClickListener mListener;
	private String[] mWeek;
	private Paint mTextPaint;
	private Paint mHeaderPaint;
	private Paint mSelPaint;
	private Paint mDotPaint;

	public interface OnItemClickListener {
		void onItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	public CalendarView(Context context) {
		super(context);
		init();
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The header loop reads indexes 0 to 6, so this array needs at least seven entries,
		// starting with Sunday.
		mWeek = getResources().getStringArray(R.array.week);
		mTextPaint = newPaint(COLOR_TEXT);
		mHeaderPaint = newPaint(COLOR_HEADER);
		mSelPaint = newPaint(COLOR_SELECTED);
		mDotPaint = newPaint(COLOR_DOT);
		setCalendarData(new Date());
	}

	private static Paint newPaint(int color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setTextAlign(Paint.Align.CENTER);
		return p;
	}

	public void setSelectMore(boolean selectMore) {
		mSelectMore = selectMore;
	}

	public boolean isSelectMore() {
		return mSelectMore;
	}

	public void setApptManager(LocalAppointmentManager manager) {
		mApptManager = manager;
		invalidate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public String getYearAndMonth() {
		return String.format(Locale.US, "%04d-%02d", mShown.get(Calendar.YEAR), mShown.get(Calendar.MONTH) + 1);
	}

	public String clickLeftMonth() {
		// Adding months to a Calendar set to day 1 always lands on day 1, so no day clamping
		// happens; the selection is left unchanged.
		mShown.add(Calendar.MONTH, -1);
		invalidate();
		return getYearAndMonth();
	}

	public String clickRightMonth() {
		mShown.add(Calendar.MONTH, 1);
		invalidate();
		return getYearAndMonth();
	}

	public Date getCalendarData() {
		// The selection is returned only while it is visible. For example, with the 14th selected
		// and the view moved back one month, the result is the 1st of that earlier month.
		if (dayInShownMonth(mSelected) > 0)
			return mSelected;
		return mShown.getTime();
	}

	public void setCalendarData(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Zeroing the time makes the stored day equal to dayDate of the same day, and onDraw
		// relies on that to find the selected cell.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		mSelected = c.getTime();
		c.set(Calendar.DAY_OF_MONTH, 1);
		mShown = c;
		invalidate();
	}

	/** Day of month of the date if it lies in the shown month, else 0. */
	private int dayInShownMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (c.get(Calendar.YEAR) != mShown.get(Calendar.YEAR) || c.get(Calendar.MONTH) != mShown.get(Calendar.MONTH))
			return 0;
		return c.get(Calendar.DAY_OF_MONTH);
	}

	private Date dayDate(int day) {
		Calendar c = (Calendar) mShown.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return c.getTime();
	}

	/** Column of the 1st of the shown month, Sunday = 0. */
	private int firstColumn() {
		return mShown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private boolean hasAppointments(int day) {
		// Calendar months are 0-based, so one is added before asking the manager; with no manager
		// set, no dots are drawn.
		return mApptManager != null && mApptManager.getAppointmentsPerDay(
				mShown.get(Calendar.YEAR), mShown.get(Calendar.MONTH) + 1, day).size() > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellW = getWidth() / 7f;
		float cellH = getHeight() / 7f;
		if (cellW <= 0 || cellH <= 0)
			return;
		mTextPaint.setTextSize(cellH * 0.42f);
		mHeaderPaint.setTextSize(cellH * 0.38f);
		// ascent is negative, so subtracting this from a cell's centre y centres the glyphs
		// vertically on it.
		float off = (mTextPaint.ascent() + mTextPaint.descent()) / 2;
		for (int i = 0; i < 7; i++)
			canvas.drawText(mWeek[i], (i + 0.5f) * cellW, cellH / 2 - off, mHeaderPaint);

		Calendar today = Calendar.getInstance();
		int todayDay = dayInShownMonth(today.getTime());
		int first = firstColumn();
		int days = mShown.getActualMaximum(Calendar.DAY_OF_MONTH);
		float radius = Math.min(cellW, cellH) * 0.45f;
		for (int d = 1; d <= days; d++) {
			// Row 0 holds the header, which is why cy adds 1. Example: with the 1st on a Wednesday
			// (first = 3), day 14 has idx 16, which is column 2 and grid row 2, centred at 3.5
			// cell heights.
			int idx = first + d - 1;
			float cx = (idx % 7 + 0.5f) * cellW;
			float cy = (idx / 7 + 1.5f) * cellH;
			boolean selected = dayDate(d).equals(mSelected);
			// All days share the text paint, so its colour and typeface are set again for each
			// day.
			if (selected) {
				canvas.drawCircle(cx, cy, radius, mSelPaint);
				mTextPaint.setColor(Color.WHITE);
			} else if (d == todayDay) {
				mTextPaint.setColor(COLOR_SELECTED);
			} else {
				mTextPaint.setColor(COLOR_TEXT);
			}
			mTextPaint.setTypeface(d == todayDay ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(String.valueOf(d), cx, cy - off, mTextPaint);
			if (hasAppointments(d))
				canvas.drawCircle(cx, cy + cellH * 0.33f, cellH * 0.06f, selected ? mTextPaint : mDotPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming the down event is what makes the view receive the matching ACTION_UP.
			return true;
		case MotionEvent.ACTION_UP:
			int col = (int) (event.getX() * 7 / getWidth());
			int row = (int) (event.getY() * 7 / getHeight()) - 1;
			if (col < 0 || col > 6 || row < 0 || row > 5)
				return true;
			// This inverts the cell index from onDraw. Example: at 700 x 700, a tap at (250, 320)
			// gives col 2 and row 2, and with first = 3 that is day 14. Empty cells before the 1st
			// or after the last day fall outside the range checked next.
			int day = row * 7 + col - firstColumn() + 1;
			if (day < 1 || day > mShown.getActualMaximum(Calendar.DAY_OF_MONTH))
				return true;
			mSelected = dayDate(day);
			invalidate();
			if (mListener != null)
				mListener.onItemClick(mSelected, mSelected, mSelected);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
