/*
 * Group rows always use item_group_course and child rows item_child_restcourse. A freshly inflated
 * row gets a new ViewHolder in its tag, and a recycled row brings its own. Subclasses implement
 * the six-argument getGroupView and getChildView and receive a holder ready for obtainView
 * lookups.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * BaseExpandableListAdapter that inflates item_group_course for groups and item_child_restcourse
 * for children, keeping a ViewHolder in each row's tag.
 */
public abstract class CustomBaseExpandableListAdapter extends BaseExpandableListAdapter {

	protected Context mContext;

	public CustomBaseExpandableListAdapter(Context context) {
		mContext = context;
	}

	public abstract int itemLayoutRes(int position);

	public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent, ViewHolder holder);

	public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent, ViewHolder holder);

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflate(R.layout.item_group_course, parent);
		}
		// A recycled row must have been created by inflate below, because its tag is cast to
		// ViewHolder.
		return getGroupView(groupPosition, isExpanded, convertView, parent, (ViewHolder) convertView.getTag());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = inflate(R.layout.item_child_restcourse, parent);
		}
		return getChildView(groupPosition, childPosition, isLastChild, convertView, parent,
				(ViewHolder) convertView.getTag());
	}

	private View inflate(int layout, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
		// Setting the holder once per inflated row lets the recycled path above reuse it.
		view.setTag(new ViewHolder());
		return view;
	}

	public static class ViewHolder extends CustomBaseAdapter.ViewHolder {
	}
}
