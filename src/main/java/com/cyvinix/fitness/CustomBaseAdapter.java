package com.cyvinix.fitness;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * BaseAdapter that inflates itemLayoutRes(position) for a new row and keeps a ViewHolder in the
 * row's tag, so sub views are looked up by id once per row.
 */
public abstract class CustomBaseAdapter extends BaseAdapter {

	protected Context mContext;

	public CustomBaseAdapter(Context context) {
		mContext = context;
	}

	public abstract int itemLayoutRes(int position);

	public abstract View getView(int position, View convertView, ViewGroup parent, ViewHolder holder);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(itemLayoutRes(position), parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		return getView(position, convertView, parent, holder);
	}

	public static class ViewHolder {
		private SparseArray<View> mViews = new SparseArray<View>();

		@SuppressWarnings("unchecked")
		public <T extends View> T obtainView(View convertView, int id) {
			View view = mViews.get(id);
			if (view == null) {
				view = convertView.findViewById(id);
				mViews.put(id, view);
			}
			return (T) view;
		}
	}
}
