/*
 * Shows a read-only profile of one student in a fixed seven-row list and lets the user call the
 * student's phone. onCreate sets up the title bar and looks the student up through StudentsManager
 * by the int id extra. It then builds one row per index constant with getItemValue and hands the
 * rows to a ListMultiSettingAdapter, which also gets an IonImageHelper for the remote head photo.
 * Rows are added in index order, so list positions equal the ITEM_INDEX constants, and the click
 * listener relies on this to find the phone row.
 */
package com.cyvinix.fitness;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.data.Student;
import com.cyvinix.fitness.data.StudentsManager;
import com.cyvinix.fitness.util.IonImageHelper;

import java.util.ArrayList;
import java.util.List;

public class StudentInfoActivity extends  BaseActivity {
	
	private TitleBar mtitleBar;
	
	private StudentsManager mStudents = null;
	private Student mInfo = null;
	
	private ListMultiSettingAdapter mlAdapter = null;
	private StudentsInfoOnItemClick mListListener=null;
	private ListView mList=null;
	private List<ItemOfMultiSetting> mItems = null;
	
    private IonImageHelper mIonImageHelper;
    
	/**
	 * loadItemsDisplayData builds exactly this many rows, indexes 0 through 6.
	 */
	private final static int INFO_DISPLAY_LIST_COUNT		= 7;	
	private final static int ITEM_INDEX_EMPTY1				= 0;	
	private final static int ITEM_INDEX_TITLE				= 1;
	private final static int ITEM_INDEX_EMPTY2				= 2;	
	private final static int ITEM_INDEX_TEL					= 3;	
	private final static int ITEM_INDEX_SEX					= 4;
	private final static int ITEM_INDEX_AGE					= 5;
	private final static int ITEM_INDEX_LOCATION			= 6;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_list);  

        updateTitleBar();
        
		// mInfo must be loaded before loadItemsDisplayData reads from it.
		initStudentInfo();
		
		loadItemsDisplayData();
		mIonImageHelper = new IonImageHelper(this);
		// Created after loadItemsDisplayData so mItems is already filled; the helper lets the
		// title row load its photo URL.
		mlAdapter=new ListMultiSettingAdapter(this, mItems,mIonImageHelper);
		mList = (ListView)findViewById(R.id.full_list);
		mList.setAdapter(mlAdapter);
		mListListener=new StudentsInfoOnItemClick();
		mList.setOnItemClickListener(mListListener);		
	}
    
	private void initStudentInfo() {
		Intent iGet = getIntent();
		Bundle bundle = iGet.getExtras();    	
		// Key id matches what StudentsListActivity.launchStudentInfo puts; Bundle.getInt gives 0
		// when the key is absent.
		int mMemberId=bundle.getInt("id");
	
		mStudents = StudentsManager.instance(this);
        mInfo = mStudents.getStudentInfoById(mMemberId);
	}

	private class StudentsInfoOnItemClick implements AdapterView.OnItemClickListener {
		@Override  
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the phone row, position 3, reacts to taps.
			if (position==ITEM_INDEX_TEL){
				String phoneNumber=mInfo.getMobilePhone();
	            // A null or empty number starts nothing; ACTION_CALL places the call directly
	            // instead of opening the dialer.
	            if (phoneNumber!=null && phoneNumber.length()>0){
	            	Intent intent = new Intent(Intent.ACTION_CALL,  Uri.parse("tel:" + phoneNumber));
	            	startActivity(intent);
	            }
			}
		}	
	}
	
    /**
     * Builds the row for one index constant; an index outside 0 to 6 falls to the blank default
     * row.
     */
    private ItemOfMultiSetting getItemValue(int index){
		String key="";
		String value="";
		Drawable keyLeft=null;
		Drawable keyRight=null;
		ItemOfMultiSetting item;
    	switch(index){
    	case ITEM_INDEX_EMPTY1:
    	case ITEM_INDEX_EMPTY2:
    		item=new ItemOfMultiSetting();
    		break;
		case ITEM_INDEX_TITLE:
			key="";
			value=mInfo.getName();
			// The empty avatar stays as the left image unless a non-empty photo URL replaces it
			// below.
			keyLeft= getResources().getDrawable(R.drawable.empty_avatar);
            item=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_BIG_TITLE, key, value, keyLeft,null,null,null);
            
            final String photoUrl=mInfo.getHeadPhoto();
            if (photoUrl!=null && photoUrl.length()>0){
	            // The second argument is half the default title diameter, e.g. 120 gives 60.
	            item.setKeyLeftImageUrl(photoUrl, this.getDefaultTitleRoundImageDiameter()/2);
            }
    		break;
		case ITEM_INDEX_TEL:
			key=getString(R.string.phone_number);
			value=mInfo.getMobilePhone();
			keyRight = getResources().getDrawable(R.drawable.makingcall);
			item=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null,null,null,keyRight);
    		break;
		case ITEM_INDEX_SEX:
			key=getString(R.string.my_sex);
			// Sex 0 shows male; any other value, e.g. 1, shows female.
			if (mInfo.getSex()==0)
				value=""+getString(R.string.male);
			else
				value=""+getString(R.string.female);
			item=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null,null,null,null);
			break;
		case ITEM_INDEX_AGE:
			key=getString(R.string.my_age);
			// Prefixing an empty string turns the age number into text.
			value=""+mInfo.getAge();
			item=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null,null,null,null);
    		break;
		case ITEM_INDEX_LOCATION:
			key=getString(R.string.my_location);
			value=mInfo.getLocation();
			item=new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null,null,null,null);
    		break;
		default:
			item=new ItemOfMultiSetting();
			break;
    	}
    	return item;
   }
   
   private void loadItemsDisplayData(){
       mItems = new ArrayList<ItemOfMultiSetting>(); 
       
       for(int i=0;i<INFO_DISPLAY_LIST_COUNT;i++){
    	   ItemOfMultiSetting item=getItemValue(i);
    	   mItems.add(item);     	   
       }	
    }	
	
	private void updateTitleBar() {
        // Fetches the bar from the base class before use; this runs first in onCreate and does not
        // need the student data.
        mTitleBar = getTitleBar();
	    mTitleBar.showBackButton(R.drawable.back_arrow, R.string.return_before);
	    mTitleBar.setTitle(R.string.student_info);
    }
}
