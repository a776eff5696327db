/*
 * Builds a new Dialog on each call to show from the current item list. It adds one centred
 * TextView row per item to the layout's content container, then places the window at the bottom at
 * full width. A row click dismisses the sheet before calling the listener; the cancel row only
 * dismisses it.
 */
package com.cyvinix.fitness.iosdialogtheme;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvinix.fitness.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Action sheet at the bottom of the screen: one row per SheetItem and a cancel row. A row click
 * dismisses the sheet and reports the item's value.
 */
public class IosDialog {

	public interface OnMyItemClickListner {
		void onClickItem(int which);
	}

	private Context mContext;
	private OnMyItemClickListner mListener;
	private List<SheetItem> mItems = new ArrayList<SheetItem>();

	public IosDialog(Context context, OnMyItemClickListner listener) {
		mContext = context;
		mListener = listener;
	}

	public void setSheetItems(List<SheetItem> items) {
		// The list is stored, not copied, and is read only when show runs.
		mItems = items;
	}

	public void show() {
		final Dialog dialog = new Dialog(mContext, R.style.ActionSheetDialogStyle);
		dialog.setContentView(R.layout.view_dialog);
		LinearLayout content = (LinearLayout) dialog.findViewById(R.id.lLayout_content);
		float density = mContext.getResources().getDisplayMetrics().density;
		for (final SheetItem item : mItems) {
			TextView row = new TextView(mContext);
			row.setText(item.name);
			row.setGravity(Gravity.CENTER);
			row.setTextSize(18);
			row.setTextColor(mContext.getResources().getColor(R.color.actionsheet_blue));
			// The 48 is in dp; multiplying by density gives pixels, for example 96 px at density
			// 2.
			row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (48 * density)));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The listener may be null, and then the sheet just closes.
					if (mListener != null) {
						mListener.onClickItem(item.which);
					}
				}
			});
			content.addView(row);
		}
		dialog.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// The width fills the screen and the height follows the rows.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}
}
