/*
 * Backs FragmentMy's list, where each ItemOfMy carries its own layout, view type and list of
 * sub-view ids. getView fills only the ids listed for that row. Title views get text, a colour, a
 * left icon and an optional remote head photo; info views get text and a right arrow; blank views
 * become separators sized from the screen height; the button view shows the info text in large
 * type.
 */
package com.cyvinix.fitness;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvinix.fitness.data.ItemOfMy;
import com.cyvinix.fitness.util.IonImageHelper;

import java.util.List;

public class ListMyAdapter extends CustomBaseAdapter {

	private List<ItemOfMy> mList_Items;
	private RoundImage mRoundImage;
	private BaseActivity mActivity;
	private IonImageHelper mIonImageHelper;
	
	public ListMyAdapter(BaseActivity activity, List<ItemOfMy> list_items, IonImageHelper iih) {
		super(activity);

		mContext = activity;
		mList_Items = list_items;
		mActivity = activity;
		mIonImageHelper = iih;
	}

	@Override
	public int itemLayoutRes(int position) {
		return mList_Items.get(position).mResId;
	}

	@Override
	public int getCount() {
		return mList_Items.size();
	}
	
	/**
	 * FragmentMy sets mType to 0, 1 or 2, so 3 types cover every row.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public Object getItem(int position) {
		return mList_Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return mList_Items.get(position).mType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			ViewHolder holder) {
		
		int ScreenWidth = mList_Items.get(position).mScreenWidth;
		// The icon size scales from a 640-pixel-wide reference with integer division: a 1080 px
		// screen gives 1080 * 60 / 640 = 101.
		int width = ScreenWidth * 60 /640;
		String info = mList_Items.get(position).mInfo;
		String title = mList_Items.get(position).mTitle;
		int leftDrawable_Id = mList_Items.get(position).m_leftdraw_res;
		
		List<Integer> sub_ids = mList_Items.get(position).mSub_ids;
		
		for (int subId : sub_ids) {
			TextView subview = holder.obtainView(convertView, subId);
		
			switch (subId) {
				case R.id.item_sub_text_title:
					subview.setText(title);
					TextPaint tp = subview.getPaint();
					
					// Position 1 is the coach row: it gets a doubled icon width (1080 gives 202),
					// its own colour and fake bold. The width changes before the image helper
					// reads it.
					if (1 == position) {
					  width = ScreenWidth * 120 /640;
						subview.setTextColor(mContext.getResources().getColor(R.color.my_title_coach_color));
						tp.setFakeBoldText(true);
					} else {
						subview.setTextColor(mContext.getResources().getColor(R.color.my_title_color));
						tp.setFakeBoldText(false);
					}
					
	                Drawable leftIcon = mActivity.getResources().getDrawable(
	                		leftDrawable_Id);
	                subview.setCompoundDrawablesWithIntrinsicBounds(leftIcon,
	                		null, null, null);
	                String url = mList_Items.get(position).m_leftdraw_url;
	                
	                if (mIonImageHelper != null && url != null && url.length() > 0) {
	                  mIonImageHelper.setWidth(width);
	                  mIonImageHelper.drawTextViewLeftImage(url, subview, null, width);
	                }
					break;
				case R.id.item_sub_text_info:
					subview.setText(info);
					// Position 3 is the message-notify row, whose count is shown in red.
					if (3 == position) {
						subview.setTextColor(mContext.getResources().getColor(R.color.text_color_red));
					} else {
						subview.setTextColor(mContext.getResources().getColor(R.color.text_color_item));
					}
					// The right arrow replaces any other compound drawable on the info view.
					normalImageUpdate(subview, R.drawable.into, true);
					break;
				case R.id.item_sub_text_blank:
					setSeparatorHeight(position, subview);
					break;
				case R.id.item_button_text:
					subview.setText(info);
					subview.setTextSize(25.0F);
					convertView.setBackgroundColor(mContext.getResources()
							.getColor(R.color.list_item_background));
					break;
				default:
					break;
			}
		}

		return convertView;
	}
	
	/**
	 * The separator height is one twentieth of the screen height, e.g. 1920 gives 96 px.
	 */
	private void setSeparatorHeight(int position, TextView view) {
		int height;
		int screenHeight;
		
		screenHeight = mActivity.getScreenHeight();
		height = screenHeight / 20;
		
		view.setHeight(height);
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
	 * Builds a round bitmap from the resource through RoundImage and sets it as the only,
	 * left-hand, drawable.
	 */
	private void roundImageUpdate(TextView view, int drawable_ResId, int radius) {
		Bitmap bmp = RoundImage.getRoundImage(mContext, drawable_ResId, radius);
		Drawable drawable = new BitmapDrawable(mContext.getResources(), bmp);
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
}
