/*
 * Shows appointments from a list of ItemOfApopointment, all in one layout, reading views through
 * the ViewHolder that CustomBaseAdapter passes to getView. Each row gets its time and personal
 * info text, with the local head-photo drawable placed left of the info. When the item has a photo
 * URL and an IonImageHelper was supplied, the remote image is then drawn over that default.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvinix.fitness.data.ItemOfApopointment;
import com.cyvinix.fitness.util.IonImageHelper;

import java.util.List;

public class ListAppointmentAdapter extends CustomBaseAdapter {

	private List<ItemOfApopointment> mList_Items;
	private RoundImage mRoundImage;
	private Context mContext;
	private IonImageHelper mIonImageHelper;
	
	/**
	 * Private, so every instance comes through the public constructor, which also sets the image
	 * helper.
	 */
	private ListAppointmentAdapter(Context context, List<ItemOfApopointment> list_items) {
		super(context);
		mContext = context;
		mList_Items = list_items;
	}
	
	public ListAppointmentAdapter(Context context, List<ItemOfApopointment> list_items, IonImageHelper iih) {
		this(context, list_items);
		mIonImageHelper = iih;
	}
	
	@Override
	public int itemLayoutRes(int position) {
		return R.layout.item_list_appointment;
	}

	@Override
	public int getCount() {
		return mList_Items.size();
	}

	@Override
	public Object getItem(int position) {
		return mList_Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void setRoundHeadPhoto() {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			ViewHolder holder) {
		
		// Image width is the diameter, twice mRadius: mRadius 30 gives 60 px.
		int width = 2 * mList_Items.get(position).mRadius;
		
		// The position comes from the list view and stays below getCount, so the list lookups are
		// in range.
		String time = mList_Items.get(position).mTime;
		String info = mList_Items.get(position).mPersonalInfo;
		int headPhoto = mList_Items.get(position).mHeadPhoto;
		// obtainView looks the child up inside convertView through the holder.
		TextView subTimeView = holder.obtainView(convertView, R.id.sub_item_time);
		TextView verticalBar = holder.obtainView(convertView, R.id.sub_item_verticalbar);
		TextView subPersonalInfo = holder.obtainView(convertView, R.id.sub_item_personalinfo);
		
		subTimeView.setText(time);
		subPersonalInfo.setText(info);
		
		// The local drawable is set first, so rows without a usable URL still show a head photo,
		// and recycled rows lose their previous image.
		defaultImageUpdate(subPersonalInfo, headPhoto, width);
		String photoUrl = mList_Items.get(position).mPhotoUrl;
		if (photoUrl != null && photoUrl.length() > 0 && mIonImageHelper != null) {
			mIonImageHelper.setWidth(width);
			mIonImageHelper.drawTextViewLeftImage(photoUrl, subPersonalInfo, null, width);
		}
		
		return convertView;
	}
	
	private void normalImageUpdate(TextView subview, int ResId, boolean right) {
		Drawable drawable = mContext.getResources().getDrawable(ResId);
		if (right) {
			subview.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		} else {
			subview.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}
	
	/**
	 * Puts the drawable at its intrinsic size on the left and clears the other three compound
	 * drawables.
	 */
	private void defaultImageUpdate(TextView view, int drawable_ResId, int radius) {
		Drawable drawable = mContext.getResources().getDrawable(drawable_ResId);
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
}
