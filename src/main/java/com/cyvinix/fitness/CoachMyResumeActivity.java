/*
 * Shows a coach's profile as a seven-row list of photo, name, sex, age and location, with blank
 * rows at positions 0 and 2, and lets the coach edit each field. A row tap opens an editor
 * activity, a city picker dialog or a photo source sheet. Edits come back through onActivityResult
 * or the picker's confirm button and go to the server as GET requests built by changeResumeItem,
 * while photos are posted by uploadSelectedImage. mHttpStatus is shared state that turns each
 * server reply into the next step: after a change the coach info is requested again, and once it
 * arrives it is saved as the current user and every row is rebuilt from it.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.widget.citys.impl.CityPicker;
import com.cyvinix.fitness.data.ItemOfMultiSetting;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.iosdialogtheme.IosDialog;
import com.cyvinix.fitness.iosdialogtheme.SheetItem;
import com.cyvinix.fitness.photocropper.CropHelper;
import com.cyvinix.fitness.photocropper.CropParams;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.IonImageHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the CityPicker listener, so onChange receives each picker value while the location
 * dialog is open.
 */
@SuppressLint("NewApi")
public class CoachMyResumeActivity extends BaseActivity implements CityPicker.OnChangeListener{

	/**
	 * States of the change-then-reload cycle, read by handleResult and handleError; in the idle
	 * state handleResult ignores replies.
	 */
	private static final int HTTP_IDLE = 0;
	private static final int HTTP_CHANGING = 1;
	private static final int HTTP_LOADING_NEW_INFO = 2;
	/**
	 * Appended to the app cache folder to name the file that the camera bitmap is written to on
	 * older platforms.
	 */
	private static final String PIC_FROM_CAMERA = "/temp.png";
	
	/**
	 * Number of rows built by initialDisplayItems; positions 0 to 6 are each passed to
	 * getItemValue.
	 */
	private static final int LIST_COUNT = 7;
	/**
	 * Reloaded from User.getUser on every getItemValue call; onActivityResult compares edits
	 * against it and the row click handler prefills editors from it.
	 */
	private User mInfo;
	
	private ListView mList;
	private ListMultiSettingAdapter mlAdapter = null;
	private List<ItemOfMultiSetting> mItems = null;
	private IonImageHelper mIonImageHelper;
	private Context mAppContext;
	final String IMAGE_TYPE = "image/*";
	final String TAG = "com.cyvinix.fitness.CoachMyResumeActivity";
	/**
	 * Path of the last image chosen for upload; the gallery branch skips a pick whose path equals
	 * it.
	 */
	private String mFileToUpload = null;
	private TitleBar mTitleBar;
	private IosDialog.OnMyItemClickListner mAddListener;
    private MyDetailListOnClickItem myListOnItemClick;
	
	/**
	 * List positions of the editable rows; getItemValue and the click listener switch on these
	 * same values, so changing one moves both the row content and its action.
	 */
	private final int COACH_HEAD_PHOTO = 1;
	private final int COACH_NAME = 3;
	private final int COACH_SEX = 4;
	private final int COACH_AGE = 5;
	private final int COACH_LOCATION = 6;
	
	/**
	 * Request codes for the uncropped pick and capture used below ICE_CREAM_SANDWICH.
	 */
	private final int SELECT_IMAGE_HEAD = 137;
	private final int SELECT_CAPTURE_HEAD = 138;
	/**
	 * Request codes for the editor activities; onActivityResult checks the crop helper's codes
	 * before these.
	 */
	private final int EDIT_NAME = 1;
	private final int EDIT_SEX = 2;
	private final int EDIT_AGE = 3;
	private final int EDIT_LOCATION = 4;
	/**
	 * Ids given to the photo source sheet items and matched again in OnAddItemClickListner.
	 */
	private final int SELECT_FROM_CAPTURES = 1;
	private final int SELECT_FROM_PHOTOS = 2;
	
	/**
	 * Set each time the location dialog is built; onChange writes the current picker value into
	 * it.
	 */
	private TextView dialogTitle;
	/**
	 * Created lazily by the first photo action as a square of screen width, and kept so onDestroy
	 * can clear its cached file.
	 */
	CropParams mCropParams = null;
	
	/**
	 * Starts idle; changeResumeItem moves it to CHANGING, and handleResult moves CHANGING to
	 * LOADING_NEW_INFO and then back to IDLE.
	 */
	private int mHttpStatus = HTTP_IDLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_list);
		mItems = new ArrayList<ItemOfMultiSetting>();
		mIonImageHelper = new IonImageHelper(this);
		// Rows must exist before the adapter is built over this same mItems list, which later
		// edits change in place.
		initialDisplayItems();
		mlAdapter = new ListMultiSettingAdapter(this,mItems,mIonImageHelper);
		mAppContext = this.getApplicationContext();
		mList = (ListView)findViewById(R.id.full_list);
		mList.setAdapter(mlAdapter);
		
		myListOnItemClick = new MyDetailListOnClickItem();
		mList.setOnItemClickListener(myListOnItemClick);
		
		// Created here because addDialogShow hands this listener to every sheet it shows.
		mAddListener = new OnAddItemClickListner();
		updateTitleBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Releases the images held by the helper whenever the screen stops being visible.
		mIonImageHelper.clear();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the cached crop file, but only if a photo action created crop params during this
		// visit.
		if ( this.getCropParams() != null )
			CropHelper.clearCachedCropFile( this.getCropParams().uri );
		super.onDestroy();
	}
	
	
	private void updateTitleBar()
	{
		mTitleBar = getTitleBar();
		mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
		mTitleBar.setTitle(R.string.my_info);
	}
    
	/**
	 * Builds the row for one list position from the stored user. Each call reloads mInfo, so rows
	 * rebuilt after User.saveUser show the new values. key starts as the photo label and is
	 * replaced by every text row.
	 */
	private ItemOfMultiSetting getItemValue(int position)
	{
		String key;
		String value="";
		ItemOfMultiSetting item ;
		
		mInfo = getCurrentUser();
		
		key = this.getString(R.string.my_head_photo);
		Drawable into = getResources().getDrawable(R.drawable.into);
		Drawable left;
        switch(position)
        {
        // Positions 0 and 2, like any position without a case, get an empty item.
        case 0:
        	item = new ItemOfMultiSetting();
			break;
        case 2:
        	item = new ItemOfMultiSetting();
			break;
        case COACH_HEAD_PHOTO:
	        // The placeholder avatar stays unless a stored photo URL is non-empty; the value
	        // passed with the URL is half the default title round image diameter, e.g. 120 becomes
	        // 60.
	        left = getResources().getDrawable(R.drawable.empty_avatar);
	        item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_BIG_TITLE, key, value, null, null, left , into);
	         
	        String headPhotoUrl =  User.getUser(this).getHeadPhoto();
	        if ( headPhotoUrl != null && headPhotoUrl.length() > 0)
	        {
	        	item.setValueLeftImageUrl(headPhotoUrl, (this.getDefaultTitleRoundImageDiameter()/2));
	        }
	        break;
        case COACH_NAME:
			key = this.getString(R.string.my_name);
			value = mInfo.getName();
			item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null, null, null, into);
			break;
        case COACH_SEX:
			key = this.getString(R.string.my_sex);
			Resources res = getResources();  
			String[] sex = res.getStringArray(R.array.sex);  
			// Gender is used directly as an index into the sex string array, e.g. gender 1 shows
			// the array's second entry.
			value = sex[mInfo.getGender()];
			item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null, null, null, into);
			break;
        case COACH_AGE:
			key = this.getString(R.string.my_age);
			int age = mInfo.getAge();
			value = age + "";
			item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null, null, null, into);
			break;
        case COACH_LOCATION:
			key = this.getString(R.string.my_location);
			value = mInfo.getLocation();
			item = new ItemOfMultiSetting(ItemOfMultiSetting.TYPE_NORMAL, key, value, null, null, null, into);
			break;
        default:
			item = new ItemOfMultiSetting();
        }
		return item;
	}
	
	private User getCurrentUser()
	{
		return User.getUser(this);
	}
	
	private void initialDisplayItems()
	{
		ItemOfMultiSetting item;

		// Appends in position order, so index i of mItems holds the row for position i, which
		// refreshListAfterEdit relies on.
		for(int i =0 ;i<LIST_COUNT;i++)
		{
			item = getItemValue(i);
			mItems.add(item);
		}

	}
	/**
	 * Starts picking a photo from the gallery. On newer platforms the crop helper's gallery intent
	 * is used with square params of screen width, and its result returns under REQUEST_CROP.
	 */
	private void updateAvatarfromGallery() {
		// Older platforms pick the image directly without cropping
		if ( FitnessAPI.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
			getAlbum.setType(IMAGE_TYPE);
			startActivityForResult(getAlbum, SELECT_IMAGE_HEAD);
		}
		else
		{
			// Params are reused across picks, and any cached file at their uri is cleared before
			// each new request.
			if ( mCropParams == null )
				mCropParams = new CropParams(this.getScreenWidth(),this.getScreenWidth());
			CropHelper.clearCachedCropFile( mCropParams.uri );
			
			Intent intent = CropHelper.buildCropFromGalleryIntent( mCropParams );
			startActivityForResult(intent, CropHelper.REQUEST_CROP);
		}
	}
	
	/**
	 * Starts the camera for a new photo. On newer platforms the capture intent targets the crop
	 * params uri and returns under REQUEST_CAMERA; otherwise the bitmap in the result's data extra
	 * is used.
	 */
	private void updateAvatarfromCapture() {
		// Older platforms take the photo directly without cropping
		if ( FitnessAPI.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	String folder = FitnessAPI.getAppCacheFolder(this);
	    	String pathFile = folder + PIC_FROM_CAMERA;
	    	startActivityForResult(intent, SELECT_CAPTURE_HEAD);
		}
		else
		{
			if ( mCropParams == null )
				mCropParams = new CropParams(this.getScreenWidth(),this.getScreenWidth());
			CropHelper.clearCachedCropFile( mCropParams.uri );
		
			Intent intent = CropHelper.buildCaptureIntent( mCropParams.uri );
			startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
		}
	}

	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		Log.d(TAG,"Crop Uri in path: " +uri.getPath());
		mFileToUpload = uri.getPath();
		uploadSelectedImage();
	}

	@Override
	public void onCropCancel() {
		Toast.makeText(this, "Crop canceled!", Toast.LENGTH_LONG).show();			
	}

	@Override
	public void onCropFailed(String message) {
		Toast.makeText(this, "Crop failed:" + message, Toast.LENGTH_LONG).show();			
	}

	private void updateHeadPhoto() {
	}

    /**
     * Rebuilds a single row in place and redraws the list; position must be a valid index of
     * mItems.
     */
    private void refreshListAfterEdit(int position)
    {
    	ItemOfMultiSetting item = getItemValue(position);
    	mItems.remove(position);
    	mItems.add(position, item);
    	mlAdapter.notifyDataSetChanged();
    }
	/**
	 * Rebuilds every row from the stored user, once freshly loaded coach info has been saved.
	 */
	private void resetAllListItem()
	{
		mItems.clear();
		initialDisplayItems();
		mlAdapter.notifyDataSetChanged();
	}
	
    @SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   	try {
		 	
	        super.onActivityResult(requestCode, resultCode, data);
	
	        if (resultCode != RESULT_OK) {
	            return;
	        }
	
	        // Crop and camera results are handed to CropHelper.handleResult together with this
	        // activity and are not checked against the codes below.
	        if ( requestCode == CropHelper.REQUEST_CROP ||
	        		requestCode == CropHelper.REQUEST_CAMERA)
	        {
	        	CropHelper.handleResult( this, requestCode, resultCode, data );
	    		return;
	        }
	        if ( requestCode == SELECT_IMAGE_HEAD )
	        
	        {
	        	try{
	        	// Resolves the picked content uri to a file path through the MediaStore DATA
	        	// column; any failure here is only logged.
	        	Uri originalUri = data.getData();
	        	String[] proj = {MediaStore.Images.Media.DATA};
	        	Cursor cursor = managedQuery(originalUri,proj,null,null,null);
	        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        	cursor.moveToFirst();
	        	String select_photo = cursor.getString(column_index);
	        	Log.d(TAG,"got file : "+select_photo);
	        	// Picking the file already recorded in mFileToUpload sends nothing; a new path is
	        	// recorded and uploaded.
	        	if (mFileToUpload == null || !select_photo.equals(mFileToUpload)) 
	        	{
	        		mFileToUpload = select_photo;
	        		uploadSelectedImage();
	        	}
	        	
	        	}catch(Exception e)
	        	 {
	        		Log.e(TAG,e.toString());
	        	} 
	        }
	        else if (requestCode == SELECT_CAPTURE_HEAD)
	        {
		        // Saves the bitmap from the result's data extra as a full-quality PNG in the app
		        // cache, then uploads that file.
		        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		        String folder = FitnessAPI.getAppCacheFolder(this);
		    	String pathFile = folder + PIC_FROM_CAMERA;
		    	
		        FileOutputStream fOut = null;
		        try {
		             fOut = new FileOutputStream(pathFile);
		             bitmap.compress(Bitmap.CompressFormat.PNG,100, fOut);
		             mFileToUpload = pathFile;
		             uploadSelectedImage();
		        } catch (FileNotFoundException e) {
		        e.printStackTrace();
		        	
		        } finally {
		       		try
		       		{
		       			if ( fOut != null )
		       			{
		       				fOut.flush();
		       				fOut.close();
		       			}
		       		}
		       		catch(IOException e)
		       		{
		       			e.printStackTrace();
		       		}
		        }
	        }
	        else if ( requestCode ==  EDIT_NAME)
	        {
	        	// A missing or unchanged name sends no request.
	        	String stringValue = data.getStringExtra(SimpleEditActivity.EDIT_CONTENT);
	        	if ( stringValue != null && !stringValue.equals(mInfo.getName()) )
	        	{
	        		this.changeResumeItem(COACH_NAME, 0, stringValue,"");
	        	}
	        }
	        else if ( requestCode ==  EDIT_SEX )
	        {
	        	// A missing extra counts as index 0; only a change from the stored gender is sent.
	        	int value = data.getIntExtra(SelectionListActivity.SELECTION_SELECTED, 0);
        		if ( value != mInfo.getGender() )
	        	{
	        		this.changeResumeItem(COACH_SEX, value, "","");
	        	}
	        }
	        else if ( requestCode ==  EDIT_AGE )
	        {
	        	String age = data.getStringExtra(SimpleEditActivity.EDIT_CONTENT);
	        	// an emptied field leaves the age as it is
	        	int value = age.length() == 0 ? mInfo.getAge() : Integer.parseInt(age);
	        	// Values above 200 are rejected with a message: entering "250" shows the toast and
	        	// keeps the stored age, while "35" over a stored 30 sends a change.
	        	if ( value > 200 )
	        	{
	        		Toast.makeText(CoachMyResumeActivity.this,this.getString(R.string.over_max_age),Toast.LENGTH_LONG).show();
	        	}
	        	else if ( value != mInfo.getAge() )
	        	{
	        		this.changeResumeItem(COACH_AGE, value, "","");
	        	}
	        }
   	
   	} finally {
	}

    }
    
    /**
     * Sends one profile field to the server as a GET request carrying the coach id. Text values
     * are URI-encoded, e.g. a name of "Ann Lee" goes out as name=Ann%20Lee; sex and age travel as
     * numberValue, and location sends textValue as city and textSecond as county. Each known field
     * sets mHttpStatus to CHANGING so the reply triggers a reload; an unknown field sends nothing
     * and leaves the status as it was.
     */
    private void changeResumeItem(int resumeItem,int numberValue,String textValue, String textSecond)
    {
    	String url;
    	switch(resumeItem)
    	{
    	case COACH_NAME:
    		url = FitnessAPI.CHANGE_COACH_NAME + "?coachId="+
    			User.getUser(mAppContext).getId()+"&name="+Uri.encode(textValue);
    		httpRequest_get(url);
    		mHttpStatus = HTTP_CHANGING;	
    		break;
    	case COACH_SEX:
    		url = FitnessAPI.CHANGE_COACH_SEX + "?coachId="+
    			User.getUser(mAppContext).getId()+"&sex="+numberValue;
    		httpRequest_get(url);
    		mHttpStatus = HTTP_CHANGING;	
    		break;
    	case COACH_AGE:
    		url = FitnessAPI.CHANGE_COACH_AGE + "?coachId="+
    			User.getUser(mAppContext).getId()+"&age="+numberValue;
    		httpRequest_get(url);
    		mHttpStatus = HTTP_CHANGING;	
    		break;
    	case COACH_LOCATION:
    		url = FitnessAPI.CHANGE_COACH_AREA + "?coachId="+
    			User.getUser(mAppContext).getId()+"&city="+Uri.encode(textValue)+"&county="+Uri.encode(textSecond);
    		httpRequest_get(url);
    		mHttpStatus = HTTP_CHANGING;	
    		break;
    	default:
    		break;
    	}
    }
    
    // After a change succeeds, reload the coach info; once loaded, store it and refresh the list
    @Override
    protected void handleResult(JsonObject result)
    {
    	String url;
    	// In the CHANGING state the reply confirms the edit, so the coach info is requested and
    	// the next reply is read as that info; in the idle state the reply is ignored.
    	if ( mHttpStatus == HTTP_CHANGING )
    	{
    		url = FitnessAPI.COACH_INFO + "?coachId="+User.getUser(mAppContext).getId();
    		httpRequest_get(url);
    		Toast.makeText(CoachMyResumeActivity.this,this.getString(R.string.success),Toast.LENGTH_LONG).show();
    		mHttpStatus =HTTP_LOADING_NEW_INFO;
    	}
    	else if ( mHttpStatus == HTTP_LOADING_NEW_INFO)
    	{
    		// The loaded info becomes the stored user before the rows are rebuilt, because
    		// getItemValue reads it back through User.getUser.
    		User.saveUser(mAppContext, result);
    		User.getUser(this);
    		mHttpStatus = HTTP_IDLE;
    		resetAllListItem();
    	}
    }
    
    @Override
    protected void handleError(String errmsg)
    {
    	// An error in any state other than LOADING_NEW_INFO, idle included, is treated as a failed
    	// change.
    	if ( mHttpStatus != HTTP_LOADING_NEW_INFO)
    	{
	    	// the change failed: say so, then reload what the server holds
	    	handleError(errmsg,false);
	    	String url;
	    	url = FitnessAPI.COACH_INFO + "?coachId="+
	    			User.getUser(mAppContext).getId();
	    	httpRequest_get(url);
	    	mHttpStatus = HTTP_LOADING_NEW_INFO;
    	}
    	else
    	{
    		// An error while loading info is only reported; mHttpStatus stays at LOADING_NEW_INFO.
    		handleError(errmsg,false);
    	}
    }
	
    @Override
    protected void handlePostResultError(String msg)
    {
    	super.handlePostResultError(msg);
    	// A failed image upload returns to idle, so handleResult ignores replies until another
    	// request sets a new state.
    	mHttpStatus = HTTP_IDLE;
    }
    
    @Override
    protected void handleImagePostResultOK(String uptoUrl)
    {    	
    	// After a successful photo upload the coach info is reloaded, and handleResult then saves
    	// it and rebuilds the rows, head photo included.
    	super.handleImagePostResultOK(uptoUrl);
    	Toast.makeText(CoachMyResumeActivity.this,this.getString(R.string.success),Toast.LENGTH_LONG).show();
    	
		String url;
    	url = FitnessAPI.COACH_INFO + "?coachId="+User.getUser(mAppContext).getId();
    	httpRequest_get(url);
    	mHttpStatus =HTTP_LOADING_NEW_INFO;
    }
    
    /**
     * Posts the file in mFileToUpload to the head photo endpoint, giving the screen width as both
     * size arguments, as in the square crop params.
     */
    private void uploadSelectedImage()
    {
    	String url;
    	url = FitnessAPI.COACH_UPLOAD_HEAD + "?coachId="+User.getUser(mAppContext).getId();
    	httpRequest_post_image(url, mFileToUpload, getScreenWidth(), getScreenWidth());
    }
    /**
     * Maps a tapped position to its editor: the photo row opens the source sheet, name and age
     * open the text editor, sex opens a selection list and location opens the city picker.
     * Positions 0 and 2 fall to the default and do nothing.
     */
    private class MyDetailListOnClickItem implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	Intent sIntent;
            switch(position)
            {
            default:
            case 0:
            	break;
            case COACH_HEAD_PHOTO:
            	CoachMyResumeActivity.this.addDialogShow();
                break;
            case COACH_NAME:
            	sIntent = new Intent(CoachMyResumeActivity.this, SimpleEditActivity.class);
            	sIntent.putExtra(SimpleEditActivity.EDIT_TYPE, InputType.TYPE_CLASS_TEXT);
            	// Name input is plain text limited to 20 characters and prefilled with the stored
            	// name.
            	sIntent.putExtra(SimpleEditActivity.EDIT_LENGTH, 20);
            	sIntent.putExtra(SimpleEditActivity.EDIT_TITLE,CoachMyResumeActivity.this.getString(R.string.my_name));
            	sIntent.putExtra(SimpleEditActivity.EDIT_CONTENT,CoachMyResumeActivity.this.mInfo.getName());
    	    	CoachMyResumeActivity.this.startActivityForResult(sIntent, EDIT_NAME);
            	break;
            case COACH_SEX:
            	sIntent = new Intent(CoachMyResumeActivity.this, SelectionListActivity.class);
            	Resources res = getResources();  
            	String[] sex = res.getStringArray(R.array.sex);  
            	int selected = CoachMyResumeActivity.this.mInfo.getGender();
            	// The selection list gets the same sex array as the row text, with the stored
            	// gender as the preselected index.
            	sIntent.putExtra(SelectionListActivity.SELECTION_SELECTIONS, sex);
            	sIntent.putExtra(SelectionListActivity.SELECTION_SELECTED, selected);
            	sIntent.putExtra(SelectionListActivity.SELECTION_TITLE,CoachMyResumeActivity.this.getString(R.string.my_sex));
            	CoachMyResumeActivity.this.startActivityForResult(sIntent, EDIT_SEX);
            	break;
            case COACH_AGE:
            	sIntent = new Intent(CoachMyResumeActivity.this, SimpleEditActivity.class);
            	// Numeric input of at most 3 characters, so values up to 999 can return, and
            	// onActivityResult then limits them to 200.
            	sIntent.putExtra(SimpleEditActivity.EDIT_TYPE, InputType.TYPE_CLASS_NUMBER);
            	sIntent.putExtra(SimpleEditActivity.EDIT_LENGTH, 3);
            	sIntent.putExtra(SimpleEditActivity.EDIT_TITLE,CoachMyResumeActivity.this.getString(R.string.my_age));
            	sIntent.putExtra(SimpleEditActivity.EDIT_CONTENT,CoachMyResumeActivity.this.mInfo.getAge()+"");
    	    	CoachMyResumeActivity.this.startActivityForResult(sIntent, EDIT_AGE);
            	break;
            case COACH_LOCATION:
    	    	CoachMyResumeActivity.this.cityPickerShow();
            	break;
            }
        }
    } 
    
    
	/**
	 * Routes the photo source choice by the ids given in addDialogShow; any other id is ignored.
	 */
	private class OnAddItemClickListner implements IosDialog.OnMyItemClickListner
	{

		@Override
		public void onClickItem(int which) {
			switch(which)
			{
				case SELECT_FROM_CAPTURES:
					updateAvatarfromCapture();
					break;
				case SELECT_FROM_PHOTOS:
					updateAvatarfromGallery();
					break;
				default:
					break;
			}	
		}
		
	}
    
    /**
     * Builds a modal city picker dialog. The picker reports each change to onChange, which shows
     * it in dialogTitle; confirming sends the picked location through changeResumeItem and closes
     * the dialog.
     */
    private void cityPickerShow() {
		Dialog dialog = new Dialog(CoachMyResumeActivity.this, R.style.draw_dialog);
		dialog.setContentView(R.layout.view_citypickerdialog);
		dialogTitle = (TextView) dialog.findViewById(R.id.current_city);
		View city_picker = dialog.findViewById(R.id.view_citypicker);
		final CityPicker cityPicker = new CityPicker(this, city_picker, this);
		Button btSure = (Button) dialog.findViewById(R.id.citypicker_btsure);
		Button btCancel = (Button) dialog.findViewById(R.id.citypicker_btcancel);
		btSure.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				String result=cityPicker.getResult();
				// The result is split on " | "; with exactly three parts the second is sent as
				// city and the third as county, e.g. "A | B | C" gives B and C, while any other
				// shape sends the whole result as both.
				String[] pca = result.split(" \\| ");
				String city,area;
				if(pca.length==3){
					city=pca[1];
					area=pca[2];
				}else{
					city=area=result;
				}
				changeResumeItem(COACH_LOCATION,0,city,area);
				dialog.dismiss();
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so an outside touch cannot dismiss it either.
		dialog.setCancelable(false);
		// Swallow the back key so the picker is only closed by its buttons
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				boolean mResult = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					mResult = true;
					break;

				default:
					break;
				}
				return mResult;

			}
		});
		dialog.show();
	}
    
    /**
     * Shows a two-item sheet for the camera and gallery sources; the chosen item's id goes to
     * mAddListener.
     */
    private void addDialogShow()
	{
		IosDialog iosDialog = new IosDialog(this, mAddListener);
		List<SheetItem> listSheetItems = new ArrayList<SheetItem>();
		listSheetItems.add(new SheetItem("拍照",SELECT_FROM_CAPTURES));
		listSheetItems.add(new SheetItem("从相册选择",SELECT_FROM_PHOTOS));
		iosDialog.setSheetItems(listSheetItems);
		iosDialog.show();
	}

	@Override
	public void onChange(String result) {
		dialogTitle.setText(result);
		
	}
}
