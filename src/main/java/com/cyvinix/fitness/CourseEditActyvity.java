/*
 * Lets a coach edit an existing course or fill in a new one on a five-row settings list. It works
 * on a copy of the course and never changes the stored course itself. The index in the launching
 * intent picks the course to copy, and a negative index starts a blank one. Tapping the type,
 * price or description row opens a selection or text screen, and onActivityResult writes the
 * answer into the copy and rebuilds that row. Course types are fetched from the network on create,
 * or read locally on error. Save returns index, type, price and description on the same intent as
 * RESULT_OK, and only when the price is at least 200.
 */
package com.cyvinix.fitness;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.cyvinix.fitness.data.CoachCourseTypesDataBase;
import com.cyvinix.fitness.data.CoachCoursesManager;
import com.cyvinix.fitness.data.CoachCoursesManager.CourseSData.Course;
import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.util.FitnessAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide edit interface for coach course data
 *
 */
public class CourseEditActyvity extends BaseActivity {
	
	/**
	 * Extra keys shared with the caller: the index comes in with the launching intent and goes
	 * back with the other three in the result.
	 */
	public static String EDIT_COURSE_INDEX = "index";
	public static String EDIT_COURSE_TYPE = "type";
	public static String EDIT_COURSE_PRICE = "price";
	public static String EDIT_COURSE_DESCRIPTION = "description";
	/**
	 * Row positions of the list, where rows 0 and 4 are blank spacers; getItemValue and the click
	 * listener both key on these positions, so reordering rows means changing both.
	 */
	private static final int LIST_COUNT = 5;
	private static final int LIST_ITEM_NULL = 0;
	private static final int LIST_ITEM_TYPE = 1;
	private static final int LIST_ITEM_PRICE = 2;
	private static final int LIST_ITEM_DETAIL = 3;
	private static final int LIST_ITEM_NULL1 = 4;
	
	/**
	 * Request codes for the three child screens, matched again in onActivityResult.
	 */
	private static final int SELECT_TYPE = 0;
	private static final int EDIT_PRICE = 1;
	private static final int EDIT_DESCRIPTION = 2;
	
	private ListView mList;
	private ListMultiSettingAdapter mlAdapter = null;
	
	private List<ItemOfMultiSetting> mItems = null;

	/**
	 * Working copy of the course; every edit lands here and only Save passes it on.
	 */
	private Course mCourseTmp = null;
	private CoachCoursesManager mCm = null;
	/**
	 * Position of the course in the manager's list, or -1 when a new course is being added.
	 */
	private int mIndex = -1;
	private MyCourseEditOnClickItem myListOnItemClick = null;
	/**
	 * Type names in the order they were offered to the selection screen; the index that screen
	 * returns is looked up in this array.
	 */
	private String course_type[] = new String[0];
	private CoachCourseTypesDataBase mTypesDb = null;
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_full_list);
	        if (savedInstanceState != null) {
	        	// the types offered to an open selection screen, whose result comes to this new instance
	        	course_type = savedInstanceState.getStringArray("couse_type");
	        }
	        // initData must run before the rows are built, because getItemValue reads the working
	        // copy.
	        initData();
	        initialDisplayItems();
	        mlAdapter = new ListMultiSettingAdapter(this, mItems);
	        mList = (ListView) findViewById(R.id.full_list);
			mList.setAdapter(mlAdapter);
			myListOnItemClick = new MyCourseEditOnClickItem();
			mList.setOnItemClickListener(myListOnItemClick);
			mTypesDb = CoachCourseTypesDataBase.getInstance(getApplicationContext());
			// Starts the network fetch of course types; the reply arrives through handleResult or
			// handleError.
			loadCourseTypes();
	        updateTitleBar();

	    } 
	 
	 
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 outState.putStringArray("couse_type", course_type);
	 }

	 private void loadCourseTypes(){
		 mTypesDb.loadFromNetwork(this);
	 }

	@Override
	protected void handleResult(JsonObject result) {
		String json = result.toString();
		// Stores the server's reply as JSON through the types database.
		mTypesDb.saveDataBase(json);

	}
	
	@Override
	protected void handleError(String errmsg) {
		handleError(errmsg, false);
		 // On failure the types are loaded from the local store instead, so the type picker still
		 // has names to offer.
		 mTypesDb.loadFromLocal();

	}
	 
	 private void initData(){
		 mCm = CoachCoursesManager.getInstanceFromLocal(this);
		 Intent i = getIntent();
		 mIndex = i.getIntExtra(EDIT_COURSE_INDEX, -1);
		 mCourseTmp = new Course();
		 // For an existing course every field is copied, the strings are duplicated and a null
		 // description becomes an empty string.
		 if(mIndex >= 0){
			 Course mc = mCm.getCourseByIndex(mIndex);
			 mCourseTmp.id = mc.id;
			 mCourseTmp.type = new String(mc.type);
			 mCourseTmp.price = mc.price;
			 if(mc.description == null)
				 mCourseTmp.description = "";
			 else
				 mCourseTmp.description = new String(mc.description);
		 }
		 else{
			 // A new course starts with id -1, empty type and description, and price 0, which the
			 // price row shows as the minimum-price prompt.
			 mCourseTmp.id = -1;
			 mCourseTmp.type = "";
			 mCourseTmp.price = 0;
			 mCourseTmp.description = "";
		 }
	 }
	 
	   private void updateTitleBar() {
	        mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
	        if(mIndex >= 0)
	        	mTitleBar.setTitle(R.string.edit_corse);
	        else
	        	mTitleBar.setTitle(R.string.add_course);
	        mTitleBar.showCustomAction_Text(R.string.save);

	        final TextView save = mTitleBar.getCustomAction();
	        save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Save is refused below 200, so a new course cannot be saved until a price is
					// entered; for example, price 150 only shows the toast and the screen stays
					// open.
					if(mCourseTmp.price < 200)
					{
						Toast.makeText(CourseEditActyvity.this, getString(R.string.input_min_price), Toast.LENGTH_LONG).show();
					}
					else
					{	
						// The result reuses the launching intent, so it carries the caller's
						// extras plus the edited values, with index -1 for a new course.
						Intent i = getIntent();
						i.putExtra(EDIT_COURSE_INDEX, mIndex);
						i.putExtra(EDIT_COURSE_TYPE, mCourseTmp.type);
						i.putExtra(EDIT_COURSE_PRICE, mCourseTmp.price);
						i.putExtra(EDIT_COURSE_DESCRIPTION, mCourseTmp.description);
						CourseEditActyvity.this.setResult(RESULT_OK, i);
						CourseEditActyvity.this.finish();
					}
				}
			});
	    }
	   
	   /**
	    * Builds the display item for one row position from the working copy; spacer positions get
	    * a blank item and any other unknown position returns null.
	    */
	   private ItemOfMultiSetting getItemValue(int index){
		   ItemOfMultiSetting item = null;
		   final Drawable enter_ico = getResources().getDrawable(R.drawable.into);
		   if(index == LIST_ITEM_NULL || index == LIST_ITEM_NULL1)
			   item = new ItemOfMultiSetting();
		   else if(index == LIST_ITEM_TYPE){
			   String title = getString(R.string.title_course);
			   String value = mCourseTmp.type;
			   item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, title, value, 
						null, null, null, enter_ico);
		   }
		   else if(index == LIST_ITEM_PRICE){
			   String title = getString(R.string.price);
			   String value = "";
			   // A price of 0 or less shows the minimum-price prompt instead of a number: 0 shows
			   // the prompt, while 250 shows "250".
			   if(mCourseTmp.price > 0){
				 value = ""+mCourseTmp.price;
			   }
			   else
				   value = getString(R.string.input_min_price);
			   item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, title, value, 
						null, null, null, enter_ico);
		   }
		   else if(index == LIST_ITEM_DETAIL){
			   String title = getString(R.string.course_description);
			   String value = mCourseTmp.description;
			   // Only the row text is shortened to COMPRESS_STR_LENGTH; the full description stays
			   // in the working copy.
			   value = new String(FitnessAPI.getCompressStr(value, FitnessAPI.COMPRESS_STR_LENGTH));
			   item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, title, value, 
						null, null, null, enter_ico);
		   }
		   return item;
	   }

	   /**
	    * Fills the rows in position order, so each list index equals its row constant.
	    */
	   private void initialDisplayItems() {
			mItems = new ArrayList<ItemOfMultiSetting>();
			
			for (int index = 0; index<LIST_COUNT; ++index) {
				ItemOfMultiSetting item = getItemValue(index);
				mItems.add(item);
			}
		}
	   
	   private class MyCourseEditOnClickItem implements AdapterView.OnItemClickListener {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if(position == LIST_ITEM_TYPE){
					Intent sIntent = new Intent(CourseEditActyvity.this,
							SelectionListActivity.class);
					
					// The type list is rebuilt from the database on every tap and kept in the
					// field, so the result handler indexes the same names that were shown.
					int count = mTypesDb.getCourseTypeCount();
					course_type = new String[count];
					for(int i = 0; i < count; i ++){
						course_type[i] = mTypesDb.getCourseName(i);
					}
					sIntent.putExtra(SelectionListActivity.SELECTION_SELECTIONS, course_type);
					// Preselects the current type by name; an empty type keeps index 0.
					int index = 0;
					if(mCourseTmp.type.length() > 0){
						for(index = 0; index < course_type.length; index ++){
							if(course_type[index].equals(mCourseTmp.type))
								break;
						}
						// fall back to the first type when the current one is not in the list
						if(index >= course_type.length)
							index = 0;
					}
					sIntent.putExtra(SelectionListActivity.SELECTION_SELECTED, index);
					sIntent.putExtra(SelectionListActivity.SELECTION_TITLE, getString(R.string.title_course));
					CourseEditActyvity.this.startActivityForResult(sIntent, SELECT_TYPE);
				}
				else if(position == LIST_ITEM_PRICE){
					Intent sIntent = new Intent(CourseEditActyvity.this,
							SimpleEditActivity.class);
					sIntent.putExtra(SimpleEditActivity.EDIT_TYPE, InputType.TYPE_CLASS_NUMBER);
					sIntent.putExtra(SimpleEditActivity.EDIT_LENGTH, 4);
					sIntent.putExtra(SimpleEditActivity.EDIT_TITLE, getString(R.string.price));
					// A new course sends "0" as the current price.
					sIntent.putExtra(SimpleEditActivity.EDIT_CONTENT, ""+mCourseTmp.price);
					CourseEditActyvity.this.startActivityForResult(sIntent, EDIT_PRICE);
				}
				else if(position == LIST_ITEM_DETAIL){
					Intent sIntent = new Intent(CourseEditActyvity.this,
							SimpleEditActivity.class);
					sIntent.putExtra(SimpleEditActivity.EDIT_TYPE, InputType.TYPE_CLASS_TEXT);
					sIntent.putExtra(SimpleEditActivity.EDIT_LENGTH, 80);
					sIntent.putExtra(SimpleEditActivity.EDIT_TITLE, getString(R.string.course_description));
					// The description uses the same edit screen as the price, but with text input,
					// a length of 80 and 10 lines.
					sIntent.putExtra(SimpleEditActivity.EDIT_CONTENT, ""+mCourseTmp.description);
					sIntent.putExtra(SimpleEditActivity.EDIT_LINE, 10);
					CourseEditActyvity.this.startActivityForResult(sIntent, EDIT_DESCRIPTION);
				}
			}
	   }
	   
	   /**
	    * Swaps one row's item in place and notifies the adapter, leaving the other rows' items as
	    * they are.
	    */
	   private void refreshListAfterEdit(int index){
		   
		   ItemOfMultiSetting item = getItemValue(index);
		   mItems.remove(index);
		   mItems.add(index, item);
		   mlAdapter.notifyDataSetChanged();
	   }
	   @Override
	    protected void onActivityResult(int requestCode, int resultCode,
	            Intent data) {
			int index;
	        super.onActivityResult(requestCode, resultCode, data);
	        // A cancelled child screen leaves the working copy untouched.
	        if (resultCode == RESULT_OK) {
	        	if (requestCode == SELECT_TYPE) {
	        		index = data.getIntExtra(
							SelectionListActivity.SELECTION_SELECTED, 0);
					// Picking the type already set changes nothing and skips the refresh.
					if(!course_type[index].equals(mCourseTmp.type))
					{
						mCourseTmp.type = new String(course_type[index]);
						refreshListAfterEdit(LIST_ITEM_TYPE);
					}
	        	}
	        	else if (requestCode == EDIT_PRICE) {
	        		String str_price = data.getStringExtra(SimpleEditActivity.EDIT_CONTENT);
	        		// an emptied field is no price, which is below the minimum
	        		int price = str_price.length() == 0 ? 0 : Integer.parseInt(str_price);
					// A low price is still stored and shown after the warning; the minimum is
					// enforced only when Save is pressed.
					if(price < 200)
						Toast.makeText(this, getString(R.string.input_min_price), Toast.LENGTH_LONG).show();
					mCourseTmp.price = price;
					refreshListAfterEdit(LIST_ITEM_PRICE);
	        	}
	        	else if (requestCode == EDIT_DESCRIPTION) {
	        		String str_detail = data.getStringExtra(SimpleEditActivity.EDIT_CONTENT);
	        		mCourseTmp.description = new String(str_detail);
					refreshListAfterEdit(LIST_ITEM_DETAIL);
	        	}
	        }
	 }
}
