/*
 * Shows a single-choice list built from a string array in the launching intent and returns the
 * chosen index. initFromIntent reads the title, the choices and the starting index. It builds
 * mItems as a blank first row followed by one row per choice, and it puts the check drawable on
 * the chosen row. The click listener moves that drawable between rows and keeps mSelected_index in
 * step. The OK action in the title bar sends mSelected_index back, and a row's list position is
 * always one more than its index into mSelections because of the blank first row.
 */
package com.cyvinix.fitness;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvinix.fitness.data.ItemOfMultiSetting;

import java.util.ArrayList;
import java.util.List;

public class SelectionListActivity extends BaseActivity {
	
	private TitleBar mtitleBar;
	private ListMultiSettingAdapter mlAdapter = null;
	private List<ItemOfMultiSetting> mItems = null;
	private ListView mList=null;
	private MySelectionListOnClickItem myListOnItemClick;
	
	public static final int SEX_SELECTION=0;
	public static final int COURSE_TYPE_SELECTION=1;
	
	/**
	 * Intent extra keys: the title is a String, the selections a String[] and the selected index
	 * an int.
	 */
	public static String SELECTION_TITLE="title";
	public static String SELECTION_SELECTIONS="selections";
	public static String SELECTION_SELECTED="selected";
	
	/**
	 * Row count including the leading blank row, e.g. 3 choices give 4.
	 */
	private int mCount = 0;
	/**
	 * Zero-based index into mSelections, not a list position; the row's position is this index
	 * plus 1.
	 */
	private int mSelected_index=0;
	private String mTitle=null;

	private String[] mSelections;
	/**
	 * Check drawable loaded once in initFromIntent and reused for whichever row is selected.
	 */
	private Drawable mDraw=null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_list);  
        
		// Must run before the adapter is made, since it fills mItems.
		initFromIntent();
		
		mlAdapter=new ListMultiSettingAdapter(this, mItems);
		mList = (ListView)findViewById(R.id.full_list);
		mList.setAdapter(mlAdapter);
		myListOnItemClick=new MySelectionListOnClickItem();
		mList.setOnItemClickListener(myListOnItemClick);
		
        updateTitleBar();
    }

	/**
	 * Only the OK action returns a result; TitleBar's back button just calls finish.
	 */
	private void updateTitleBar() {
	    mTitleBar.showBackButton(R.drawable.back_arrow, R.string.back_button);
	    mTitleBar.setTitle(mTitle);
	    mTitleBar.showCustomAction_Text(R.string.ok);
	    mTitleBar.getCustomAction().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is properly set and saved by onItemClick, 
				// We only finish the activity here.
				
	            Intent intent = SelectionListActivity.this.getIntent();
	            // Writes over the incoming selected extra on the launching intent, so the caller
	            // gets back its own title and selections plus the final index.
	            intent.putExtra(SELECTION_SELECTED, mSelected_index);
	            SelectionListActivity.this.setResult(RESULT_OK, intent);
	            SelectionListActivity.this.finish();
			}
	    });
    }

	private void initFromIntent() {
		Intent iGet = getIntent();    	
		mTitle=iGet.getStringExtra(SELECTION_TITLE);
		mSelections=iGet.getStringArrayExtra(SELECTION_SELECTIONS);
		// The selections extra sets the row count; a missing selected extra defaults to 0, the
		// first choice.
		mCount=mSelections.length+1;
		mSelected_index=iGet.getIntExtra(SELECTION_SELECTED, 0);
		
		mItems=new ArrayList<ItemOfMultiSetting>();
		ItemOfMultiSetting item = new ItemOfMultiSetting(); 
        mItems.add(item);
        
        ItemOfMultiSetting item_selection;
        String key;
    	mDraw = getResources().getDrawable(R.drawable.select);
    	// Row i shows mSelections[i-1], e.g. with choices A, B, C and selected 1, row 2 (B) gets
    	// the check drawable.
    	for(int i=1;i<mCount;i++){
    		key=mSelections[i-1];
    		if (mSelected_index==(i-1))
    			item_selection=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, "", null,null,null,mDraw);
	    	else
	    		item_selection=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, "", null,null,null,null);
	    		
            mItems.add(item_selection);
    	}
    }
	

	 private class MySelectionListOnClickItem implements AdapterView.OnItemClickListener {
			@Override  
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
				int newSelectionItem=position;
				// Position 0 is the blank row and a tap on the already checked row changes
				// nothing, e.g. with selected 1, a tap on position 2 is ignored while a tap on
				// position 3 moves the check.
				if (newSelectionItem>0 && newSelectionItem!=(mSelected_index+1)) {
					
					// remove selection on original selector
				    String key=mSelections[mSelected_index];
				    ItemOfMultiSetting item_selection=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, "", null,null,null,null);
				    
					// Remove then add at the same position replaces the row in place, leaving the
					// other rows where they are.
					mItems.remove(mSelected_index+1);
					mItems.add(mSelected_index+1, item_selection);
						
						
					// set new selection
					key=mSelections[newSelectionItem-1];
					item_selection=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, "", null,null,null,mDraw);
					
					// For the tap on position 3 this becomes 2, so the next tap compares against
					// row 3.
					mSelected_index=newSelectionItem-1;
					mItems.remove(newSelectionItem);
					mItems.add(newSelectionItem, item_selection);
					
					// The list redraws only after both rows are swapped.
					mlAdapter.notifyDataSetChanged();
				}
			}	
		 }
}
