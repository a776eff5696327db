/*
 * Shows a settings list with four row kinds: separator, big title, key/value row and single
 * button. Each item's mType picks both the layout and the view type. getView fills the row's text,
 * icons and heights, then lets a caller-supplied OnItemSubViewChange adjust the layout, key and
 * value; by default that callback does nothing. When an IonImageHelper is given, items with image
 * URLs get remote images drawn as left icons.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.util.IonImageHelper;

import java.util.List;

public class ListMultiSettingAdapter extends CustomBaseAdapter {
	private List<ItemOfMultiSetting> mList_Items = null;
	/**
	 * Heights are in pixels, as TextView.setHeight takes them.
	 */
	private static final int SEPARATOR_HEIGHT = 55;
	private static final int TITLE_HEIGHT = 55;
	
	/**
	 * A no-op callback lets getView call mItemCustomDraw without null checks.
	 */
	OnItemSubViewChange mDefaultItemCb = null;// 默认虚构对象，不作任何事情
	OnItemSubViewChange mItemCustomDraw = null;
	private IonImageHelper mIonImageHelper;
	
	public ListMultiSettingAdapter(Context context,
			List<ItemOfMultiSetting> list_items) {
		super(context);
		mContext = context;
		mList_Items = list_items;
		
		mDefaultItemCb = new OnItemSubViewChange() {
			@Override
			public void onSetLayout(View convertView, int position) {
				// ...nothing to do
			}
			@Override
			public void drawCustomKey(TextView v_key, int position) {
				// ...nothing to do				
			}
			@Override
			public void drawCustomValue(TextView v_key, int position) {
				// ...nothing to do
			}
		};
		
		mItemCustomDraw = mDefaultItemCb;
		mIonImageHelper = null;
	}

	public ListMultiSettingAdapter(Context context,
	                               List<ItemOfMultiSetting> list_items, IonImageHelper iHelper) {
	    this(context, list_items);
	    mIonImageHelper = iHelper;
	}
	// 监听ItemSubView的变化
	public interface OnItemSubViewChange {
		public void onSetLayout(View convertView, int position);
		public void drawCustomKey(TextView key_view, int position);
		public void drawCustomValue(TextView value_view, int position);
	}
	
	// 设置监听
	public void setCustomItemDrawCallBack(OnItemSubViewChange ccb) {
		mItemCustomDraw = ccb;
	}

	/**
	 * getItemViewType returns mType directly, so TYPE_COUNT must exceed every mType in the list,
	 * as Android requires view types in the range 0 to count - 1.
	 */
	@Override
	public int getViewTypeCount() {
		return ItemOfMultiSetting.TYPE_COUNT;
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

	/**
	 * An unknown mType falls back to the separator layout.
	 */
	@Override
	public int itemLayoutRes(int position) {
		int rId;
		
		// 0: separator, 1: big title, 2: list, 3: button
		switch (mList_Items.get(position).mType) {
			case ItemOfMultiSetting.TYPE_NULL:
				rId = R.layout.item_list_sepator;
				break;
			case ItemOfMultiSetting.TYPE_BIG_TITLE:
				rId = R.layout.item_multi_setting_big_title;
				break;
			case ItemOfMultiSetting.TYPE_NORMAL:
				rId = R.layout.item_multi_setting_list;
				break;
			case ItemOfMultiSetting.TYPE_SINGLE:
				rId = R.layout.item_list_simple_button;
				break;
			default:
				rId = R.layout.item_list_sepator;
				break;
		}
		return rId;
	}

	@Override
	public int getItemViewType(int position) {

		return mList_Items.get(position).mType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			ViewHolder holder) {
		
		ItemOfMultiSetting mItem = mList_Items.get(position);
		int height;
		
		// 响应布局变化，预留一个操作点
		mItemCustomDraw.onSetLayout(convertView, position);
				
		switch(mList_Items.get(position).mType) {
			case ItemOfMultiSetting.TYPE_NULL:
				height = SEPARATOR_HEIGHT;
				// mHeight above 0 overrides the default 55; 0 or less keeps it.
				if (mItem.mHeight > 0) {
					height = mItem.mHeight;
				}
				TextView blank = holder.obtainView(convertView,
						R.id.item_sub_text_blank);
				blank.setHeight(height);
				break;
				
			case ItemOfMultiSetting.TYPE_NORMAL:
			case ItemOfMultiSetting.TYPE_BIG_TITLE:
				
				// -1 means the value view keeps its layout height unless the item sets a positive
				// mHeight.
				height = -1;
				if (mItem.mHeight > 0) {
					height = mItem.mHeight;
				}
				
				TextView key = holder.obtainView(convertView,
						R.id.item_key);
				TextView value = holder.obtainView(convertView,
						R.id.item_value);
				
				if (height > 0) {
					value.setHeight(height);
				}
				key.setText(mItem.mKey);
				value.setText(mItem.mValue);
				// A null icon clears that side, so a recycled row does not keep the previous
				// item's drawables.
				key.setCompoundDrawablesWithIntrinsicBounds(mItem.mLKeyIcon,
						null, mItem.mRKeyIcon, null);
				value.setCompoundDrawablesWithIntrinsicBounds(mItem.mLValueIcon,
						null, mItem.mRValueIcon, null);
				
				// Called after the defaults are applied, so the callback can override text, colour
				// or icons.
				mItemCustomDraw.drawCustomKey(key, position);
				mItemCustomDraw.drawCustomValue(value, position);
				
				// The remote image replaces the left icon while the right icon is passed through;
				// width is 2 × mRadius.
				if (mIonImageHelper != null
				    && mItem.mLKeyImageUrl != null && mItem.mLKeyImageUrl.length() > 0) {
				  // For example, mRadius 25 gives a 50 px image.
				  mIonImageHelper.setWidth(mItem.mRadius * 2);
				  mIonImageHelper.drawTextViewLeftImage(mItem.mLKeyImageUrl,
				                                        key, mItem.mRKeyIcon, mItem.mRadius * 2);
				}
				
                if (mIonImageHelper != null
                    && mItem.mLValueImageUrl != null && mItem.mLValueImageUrl.length() > 0) {
                  mIonImageHelper.setWidth(mItem.mRadius * 2);
                  mIonImageHelper.drawTextViewLeftImage(mItem.mLValueImageUrl,
                                                        value, mItem.mRValueIcon, mItem.mRadius * 2);
                }
				break;
			case ItemOfMultiSetting.TYPE_SINGLE:
				key = holder.obtainView(convertView,
						R.id.item_button_text);
				key.setText(mItem.mKey);
				// setTextSize with one argument uses sp, so the button label is 25 sp.
				key.setTextSize(25.0F);
				
				mItemCustomDraw.drawCustomKey(key, position);
				
				convertView.setBackgroundColor(mContext.getResources()
							.getColor(R.color.list_item_background));
				break;
				
			default:
				break;
		}

		return convertView;
	}

	/**
	 * Inserts rather than replaces: later items shift down one place and the count grows by one.
	 * The position may range from 0 to size, and the caller must call notifyDataSetChanged.
	 */
	public void changeItemData(int position, ItemOfMultiSetting item) {
      mList_Items.add(position, item);
	}
}
