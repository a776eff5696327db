/*
 * Shows one of a coach's two photo albums, personal or course, chosen by an intent extra, in a
 * grid, and lets the user add a photo from the camera or gallery or delete selected ones. initData
 * fills mPicUrls and mIdNumbers from the stored User, and AlbumGridAdapter draws maxCount cells
 * from them. Adding goes upload button, action sheet, OnAddItemClickListner, camera or gallery
 * intent, onActivityResult, optional crop and addAlbum. Deleting goes title-bar action into manage
 * mode, taps toggling mIsSelected, then a confirmed deleteAlbums. mHttpStatus records the
 * outstanding request, and the shared result callbacks use it to reread coach info and rebuild the
 * grid after an upload or delete.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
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
 * Two separate switches drive the screen: mAlbumType picks the photo set and the upload and delete
 * endpoints, while mEditType toggles between browsing, where a tap opens a preview, and managing,
 * where taps mark photos for deletion.
 */
@SuppressLint({ "NewApi", "SdCardPath" })
public class CoachAlbumEditActivity extends BaseActivity {

	
	private final static String TAG = null;
	// Intent extra key read in initData; its value is compared with ALBUM_EDIT_PERSON and
	// ALBUM_EDIT_COURSE, and a missing extra gives 0, which selects the personal album.
	public static final String ALBUM_EDIT_MODE = "album_mode";
	public static final int ALBUM_PREVIEW = 0;
	public static final int ALBUM_MANAGE = 1;
	// Number of photo slots per album; it sizes every per-position array and caps uploads.
	private static final int ALBUM_PIC_COUNT = 5;
	private final static int ALBUM_CAPTURE_PIC_COUNT = 5;
	private final static int ALBUM_FILE_PIC_COUNT = 5;
	private int mAlbumType = 0;
	public static final int ALBUM_EDIT_PERSON = 0;
	public static final int ALBUM_EDIT_COURSE= 1;
	
	// Appended to the app cache folder to name the file that a pre-Ice Cream Sandwich camera
	// bitmap is written to before upload.
	private final static String PIC_FROM_CAMERA = "/temp.png";
	private GridView myGrid = null;  
	private AlbumGridAdapter mAdapter = null;  
	// Image views of the drawn grid cells by position, filled in getView and used by the click
	// handler to tint a cell without redrawing the grid.
	private ImageView[] mImageHolder;
	private int mEditType;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	// Selection flags by grid position; set in manage mode and cleared after a coach-info reply,
	// after an error, or when manage mode is left without deleting.
	private boolean[] mIsSelected = new boolean[ALBUM_PIC_COUNT];
	private int[] mIdNumbers = new int[ALBUM_PIC_COUNT];
	// Grid cell count and the value tested against the upload limit; it comes from the User's
	// photo count, not from how many URLs were found.
	private int maxCount = ALBUM_PIC_COUNT;
	
	private IonImageHelper mImageHelper = null;
	
	private TextView mUploadphoto;
	private TitleBar mTitleBar;
	
	// URLs by grid position, packed from position 0, with null where no photo is filled.
	private String[] mPicUrls;
	
	private String mFileToUpload;
	// One of the HTTP_ constants; the shared result callbacks read it to decide whether a reply
	// needs a reread of coach info.
	private int mHttpStatus = 0;

	
	CropParams mCropParams = null;

	// On the pre-Ice Cream Sandwich path, onActivityResult treats ALBUM_ADD_IMAGE_FILE as a
	// gallery pick and any other request code as a camera capture.
	public static final int CROP_ADD_CAMERA_FILE = 1;
	public static final int ALBUM_ADD_CAMERA_FILE = 2;
	public static final int CROP_ADD_IMAGE_FILE = 2;
	public static final int ALBUM_ADD_IMAGE_FILE = 1;	
	
	private IosDialog.OnMyItemClickListner mAddListener;

	private ImageView mDeleteButton = null;
	private TextView mUploadView = null;
	private static final int HTTP_IDLE = 0;
	private static final int HTTP_POSTING = 1;
	private static final int HTTP_DELETING = 2;
	private static final int HTTP_READING_INFO = 3;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData must run before initialView and updateTitlebar, since it sets mAlbumType,
		// maxCount and mPicUrls that both of them and the adapter read.
		setContentView(R.layout.activity_coach_album_edit);
		
		mDeleteButton = (ImageView) findViewById(R.id.delete_photo);
		mUploadView = (TextView) findViewById(R.id.upload_button);
		initData();
		initialView();
		updateTitlebar();
	}

	@Override
	public void onResume(){
		super.onResume();
		setToViewMode();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mImageHelper.clear();
	}
	
	
	private void updateTitlebar(){
		mTitleBar = getTitleBar();
		mTitleBar.showBackButton(R.drawable.back_arrow, R.string.title_my);
		if(mAlbumType == ALBUM_EDIT_PERSON)
			mTitleBar.setTitle(R.string.person_show);
		else
			mTitleBar.setTitle(R.string.corse_show);
		// right side
		mTitleBar.showCustomAction_Text(R.string.personal_manager);
		// The right-hand action enters manage mode and is ignored while already managing, because
		// managerDialogShow blanks its text but leaves this listener attached.
		mTitleBar.getCustomAction().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mEditType == ALBUM_MANAGE)
					return;
				managerDialogShow();
			}
		});
	}
	
	
	// Browse mode shows the album label followed by maxCount out of ALBUM_PIC_COUNT, for example
	// 3/5, and clears the selection hint; manage mode shows only the hint.
	private void setMessageText() {
		String message;
		TextView detail = (TextView) findViewById(R.id.message_title);
		TextView select = (TextView) findViewById(R.id.select_image);
		if(mEditType == ALBUM_PREVIEW) {
			if(mAlbumType == ALBUM_EDIT_PERSON)
				message = getResources().getString(R.string.personal_show) + 
						maxCount + "/" + ALBUM_PIC_COUNT;
			else 
				message = getResources().getString(R.string.course_show) +
						maxCount + "/" + ALBUM_PIC_COUNT;
			detail.setText(message);
			select.setText("");
		} else {
			detail.setText("");			
			select.setText(R.string.select_image);
		}
	}
	
	
	private void setPicturesAndMessage() {
		int count = 0; 
		User mUser = User.getUser(this);
		// This is reallocated on every refresh, so slots emptied by a delete do not keep old URLs.
		// mIdNumbers is not reset; only entries below the filled count are kept current.
		mPicUrls = new String[ALBUM_PIC_COUNT];
	    // A slot is copied only when its URL is non-empty, so count ends as the number of filled
	    // slots.
	    if(mAlbumType == ALBUM_EDIT_PERSON) {
	    		if(mUser.getPhoto1() != null && mUser.getPhoto1().length() > 0) {
	    			mPicUrls[count] = mUser.getPhoto1();
	    			// mIdNumbers maps a grid position to the server photo slot (1..5). Empty slots
	    			// are skipped, so the filled ones are packed from position 0. For example, if
	    			// only photo1 and photo3 are set, position 0 gets id 1 and position 1 gets id
	    			// 3.
	    			mIdNumbers[count] = 1;
	    			count++;
	    		}
	    		if(mUser.getPhoto2() != null && mUser.getPhoto2().length() > 0) {
	    			mPicUrls[count] = mUser.getPhoto2();
	    			mIdNumbers[count] = 2;
	    			count++;
	    		}
	    		
	    		if(mUser.getPhoto3() != null && mUser.getPhoto3().length() > 0) {
	    			mPicUrls[count] = mUser.getPhoto3();
	    			mIdNumbers[count] = 3;
	    			count++;
	    		}
	    		
	    		if(mUser.getPhoto4() != null && mUser.getPhoto4().length() > 0) {
	    			mPicUrls[count] = mUser.getPhoto4();	
	    			mIdNumbers[count] = 4;
	    			count++;
	    		}
	    		
	    		if(mUser.getPhoto5() != null && mUser.getPhoto5().length() > 0) {
	    			mPicUrls[count] = mUser.getPhoto5();	
	    			mIdNumbers[count] = 5;
	    			count++;
	    		}
	    		// The grid shows maxCount cells; any cell past the filled slots gets a null URL
	    		// and draws no image.
	    		maxCount = mUser.getPhotoCount();
	    } else {
	    		if(mUser.getCoursePhoto1() != null && mUser.getCoursePhoto1().length() > 0) {
	    			mPicUrls[count] = mUser.getCoursePhoto1();	  
	    			mIdNumbers[count] = 1;
	    			count++;
	    		}
	    		
	    		if(mUser.getCoursePhoto2() != null && mUser.getCoursePhoto2().length() > 0) {
	    			mPicUrls[count] = mUser.getCoursePhoto2();
	    			mIdNumbers[count] = 2;
	    			count++;
	    		}
	    		if(mUser.getCoursePhoto3() != null && mUser.getCoursePhoto3().length() > 0) {
	    			mPicUrls[count] = mUser.getCoursePhoto3();	
	    			mIdNumbers[count] = 3;
	    			count++;
	    		}
	    		if(mUser.getCoursePhoto4() != null && mUser.getCoursePhoto4().length() > 0) {
	    			mPicUrls[count] = mUser.getCoursePhoto4();	
	    			mIdNumbers[count] = 4;
	    			count++;
	    		}
	    		if(mUser.getCoursePhoto5() != null && mUser.getCoursePhoto5().length() > 0) {
	    			mPicUrls[count] = mUser.getCoursePhoto5();	
	    			mIdNumbers[count] = 5;
	    			count++;
	    		}
	    		maxCount = mUser.getCoursePhotoCount();
	    }
	    setMessageText();
	}
	
	private void initData() {
		// A missing extra yields 0, the personal album; the crop target is a square as wide as the
		// screen.
		mAlbumType = getIntent().getIntExtra(ALBUM_EDIT_MODE, ALBUM_PREVIEW);
		mEditType = ALBUM_PREVIEW;
		mCropParams = new CropParams(getScreenWidth(), getScreenWidth());
		setPicturesAndMessage();
	}
	
	private void initialView() {

		mUploadphoto = (TextView)findViewById(R.id.upload_button);
		myGrid = (GridView) findViewById(R.id.album_grid);
		mAdapter = new AlbumGridAdapter(this);
		myGrid.setAdapter(mAdapter);
		mImageHolder = new ImageView[ALBUM_PIC_COUNT];
		mImageHelper = new IonImageHelper(this);
		
		// In manage mode a tap toggles that position's flag and sets the stored drawable's alpha
		// to 180 when selected or 255 when not; a later redraw through getView uses 125 for
		// selected cells. In browse mode a tap opens the preview.
		myGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {  
				if(mEditType == ALBUM_MANAGE) {
					if(mIsSelected[position]){
						mIsSelected[position] = false;
						mImageHolder[position].setBackgroundColor(Color.parseColor("#0000FF"));
						mImageHolder[position].getDrawable().setAlpha(255);
					} else {
						mIsSelected[position] = true;
						mImageHolder[position].setBackgroundColor(Color.parseColor("#0000FF"));
						mImageHolder[position].getDrawable().setAlpha(180);
					}
					if(position == 0)
						mAdapter.notifyDataSetChanged();
				} else {
					launchCoachAlbumPreviewActivity(position);
				}
			}
		});  
		
		mScreenWidth = getScreenWidth();
		mScreenHeight = getScreenHeight();

		/**  Handle Click actions of upload photos	***/		
		mUploadphoto.setOnClickListener(new View.OnClickListener() {
			// Both album types share the limit of ALBUM_PIC_COUNT; with maxCount already at 5 a
			// toast names the limit and no add dialog appears.
			@Override
			public void onClick(View v) {
				String message;
				int maxNumber;
				if(mAlbumType == ALBUM_EDIT_PERSON) {
					maxNumber = ALBUM_PIC_COUNT;
					message = getString(R.string.personal_max_upload) + maxNumber 
							+ getString(R.string.zhang);
				} else {
					maxNumber = ALBUM_PIC_COUNT;
					message = getString(R.string.course_max_upload) + maxNumber 
							+ getString(R.string.zhang);
				}
				
				if(maxCount >= maxNumber) {
					Toast.makeText(CoachAlbumEditActivity.this, message, Toast.LENGTH_LONG).show();
					return;
				}
				
				addDialogShow();

			}
		});
		
		// Created once and handed to every action sheet built by addDialogShow.
		mAddListener = new OnAddItemClickListner();
	}

	
	
	@Override
	public CropParams getCropParams() {
		return mCropParams;
	}

	@Override
	public void onPhotoCropped(Uri uri) {
		Log.d(TAG, "Crop Uri in path: " + uri.getPath());
		mFileToUpload = uri.getPath();
		addAlbum(mFileToUpload);
	}

	@Override
	public void onCropCancel() {
		Toast.makeText(this, "Crop canceled!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCropFailed(String message) {
		Toast.makeText(this, "Crop failed:" + message, Toast.LENGTH_LONG).show();
	}

	private void updateAlbumfromGallery() {
        
		// Any cached crop file at the params' URI is cleared before the gallery crop intent
		// starts; its REQUEST_CROP result is handed to CropHelper in onActivityResult.
		if(mCropParams == null)
			mCropParams = new CropParams(getScreenWidth(), getScreenWidth());	
        CropHelper.clearCachedCropFile(mCropParams.uri);
        Intent intent = CropHelper.buildCropFromGalleryIntent(mCropParams);
        startActivityForResult(intent, CropHelper.REQUEST_CROP);
	}

	private void updateAlbumfromCapture() {
		
		// Same preparation as the gallery path, but the camera writes to mCropParams.uri and its
		// REQUEST_CAMERA result goes to CropHelper in onActivityResult.
		if(mCropParams == null)
			mCropParams = new CropParams(getScreenWidth(), getScreenWidth());	
        CropHelper.clearCachedCropFile(mCropParams.uri);
        Intent intent = CropHelper.buildCaptureIntent(mCropParams.uri);
        startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
	}

	/**
	 * Deal with return information, resault.
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is processed. On Ice Cream Sandwich and later, crop and camera results
		// are passed to CropHelper.handleResult with this activity; on older versions the request
		// code picks between a gallery pick and a camera capture, with no crop.
		switch (resultCode) {
        	case RESULT_OK:
        		if(FitnessAPI.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        		if (requestCode == CropHelper.REQUEST_CROP
							|| requestCode == CropHelper.REQUEST_CAMERA)
						CropHelper.handleResult(this, requestCode, resultCode, data);
	        	} else {
					switch(requestCode) {
						case ALBUM_ADD_IMAGE_FILE:
						{
							try {  
								Uri originalUri = data.getData();        //获得图片的uri   
								String[] proj = {MediaStore.Images.Media.DATA};  
								@SuppressWarnings("deprecation")
								Cursor cursor = managedQuery(originalUri, proj, null, null, null);
								int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
								cursor.moveToFirst();  
								String filePath = cursor.getString(column_index);
								Log.d(TAG, "got file : " + filePath);
								addAlbum(filePath);

							} catch (Exception e) {  
								Log.e(TAG, e.toString());  
							}  
							break;
						}
						default:  
						{
							Bitmap tempBit;  
							String folder = FitnessAPI.getAppCacheFolder(this);
							String fileName = folder + PIC_FROM_CAMERA;
							FileOutputStream b = null; 
							// The camera returns a Bitmap in the data extra; it is written at full
							// PNG quality into the cache folder and that file is uploaded.
							tempBit = (Bitmap) data.getExtras().get("data");
							try {  
								b = new FileOutputStream(fileName);  
								tempBit.compress(Bitmap.CompressFormat.PNG, 100, b);  
								addAlbum(fileName);
							} catch (FileNotFoundException e) {  
								e.printStackTrace();  
							} finally {  
								if (b != null) {
									try {  
										b.flush();  
										b.close();  
									} catch (IOException e) {  
										e.printStackTrace();  
									}  
								}
							}
							break;
						}
						
					}
				
	        	}
	            break;
        	case RESULT_CANCELED:
                break;
        	default:
        		
                // Any other result code is shown in a toast with both codes.
                Toast.makeText(this, "onActivityResult() fail with " 
                		+ requestCode + "and " + resultCode, Toast.LENGTH_LONG).show();
                
                break;
		}
	}
	
	// Returns the lowest selected position, or -1 when none is selected; flags false, true, false,
	// true, false give 1.
	private int getFirstSelected() {
		int i = 0;
		for(; i < ALBUM_PIC_COUNT; i++) 
			if(mIsSelected[i])
				break;
		if(i >= ALBUM_PIC_COUNT) 
			return -1;
		return i;
	}
	
	
	// Builds the delete body by hand, one object per selected position keyed by id plus that
	// position's server slot, valued # plus the file name from its URL. With positions 0 and 1
	// selected, ids 1 and 3 and names a.png and b.png, the result is
	// {"ids":[{"id1":"#a.png"},{"id3":"#b.png"}]}.
	private String getDeletedJson() {
		int count = 0;
		String deleted = "{\"ids\":[";
		for(int i = 0; i < ALBUM_PIC_COUNT; i++) {
			if(mIsSelected[i]) {	
				String picurl = mPicUrls[i];
				String fileName = FitnessAPI.getFileNameFromUri(picurl);
				// A comma goes before every object after the first.
				String photoJson = count > 0?",":"";
				String fileField = "#" + fileName;
				photoJson = photoJson + "{\"id" + mIdNumbers[i] + "\":\"" +
						fileField + "\"}";
				deleted = deleted + photoJson;
				count++;
			}
		}
		deleted = deleted + "]}";
		return deleted;
	}
	
	private void addAlbum(String filePath) {
		String url;
		// The album type only picks the endpoint; both post with the screen width as both target
		// sizes, and a success reaches handleImagePostResultOK, which rereads coach info.
		if(mAlbumType == ALBUM_EDIT_PERSON) {
			url = FitnessAPI.COACH_UPLOAD_PERSONAL_PHOTO + "?"
				+ "coachId=" + User.getUser(this).getId(); 
			httpRequest_post_image(url, filePath, getScreenWidth(), getScreenWidth());
		} else {
			url = FitnessAPI.COACH_UPLOAD_COURSE_PHOTO + "?"
				+ "coachId=" + User.getUser(this).getId(); 
			httpRequest_post_image(url, filePath, getScreenWidth(), getScreenWidth());
		}
		mHttpStatus = HTTP_POSTING;
	}
	
	
	private void deleteAlbums() {
		// Nothing is sent with no selection. The query names the coach and the set, type=1 for
		// personal and type=2 for course photos, and the body comes from getDeletedJson.
		int index = getFirstSelected();
		if(index < 0)
			return;
		String jsons = getDeletedJson();
		String url;
		String type;
		if(mAlbumType == ALBUM_EDIT_PERSON) {
			type = "type=1";
		} else {
			type = "type=2";
		}
		url = FitnessAPI.COACH_DELETE_PHOTOS + "?coachId="
				+ User.getUser(this).getId() + "&" + type; 
		httpRequest_postMsg(url, jsons); 
		mHttpStatus = HTTP_DELETING;
	}
	
	
	private void readUserInfo(){
		// handleResult acts on the reply only while mHttpStatus is HTTP_READING_INFO, saving it to
		// User and rebuilding the grid from it.
		String url = FitnessAPI.COACH_INFO + "?coachId=" + 
				User.getUser(this).getId(); 
		httpRequest_get(url);
		mHttpStatus = HTTP_READING_INFO;
	}
	
	
	@Override
	protected void handleImagePostResultOK(String uptoUrl) {
		// After a successful upload the album is refreshed by rereading coach info, not by
		// inserting the new URL locally.
		super.handleImagePostResultOK(uptoUrl);
		Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
		readUserInfo();
	}
	
	
	/*********************************************************
	 * Response on succeed of http request
	 *********************************************************/

	@Override
	protected void handleResult(JsonObject result) {
		// Replies to other requests are ignored here. Saving must come before
		// setPicturesAndMessage, which reads the saved User.
		if(mHttpStatus == HTTP_READING_INFO) {
			User.saveUser(this, result);			
			setPicturesAndMessage();
			mAdapter.notifyDataSetChanged();
			mHttpStatus = HTTP_IDLE;
			for(int i = 0; i < ALBUM_PIC_COUNT; i++) {
				mIsSelected[i] = false;
			}
		}
	}
	
	
	/*********************************************************
	 * Response on failure of http request message post
	 *********************************************************/	
	@Override
	protected void handlePostResultError(String msg) {
		// A failed post only resets the pending state; selection flags are left as they are.
		super.handlePostResultError(msg);
		mHttpStatus = HTTP_IDLE;
	}
	
	
	@Override
	protected void handleErrors(String errmsg, String url) {
		// Any other error also clears every selection flag, without redrawing the grid here.
		super.handleErrors(errmsg, url);
		mHttpStatus = HTTP_IDLE;
		for(int i = 0; i < ALBUM_PIC_COUNT; i++) {
			mIsSelected[i] = false;			
		}
		
	}
	
	
	/********************************************************
	 * Response on succeed of http request message post
	 *********************************************************/	
	@Override
	protected void handleMsgPostResultOK() {
		// In this activity only deleteAlbums sends a message post, so a success while
		// HTTP_DELETING rereads coach info to refresh the grid.
		super.handleMsgPostResultOK();
		Toast.makeText(this, getString(R.string.success), Toast.LENGTH_LONG).show();
		if(mHttpStatus == HTTP_DELETING)
			readUserInfo();
	}
	
	
	public final class ViewHolder {
		public ImageView head;
	}

	// Draws one square cell per counted photo, sized from the screen width stored in initialView.
	public class AlbumGridAdapter extends BaseAdapter {

		private LayoutInflater mInflater;  
		private Context mContext;

		public AlbumGridAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}		

		public int getCount() {
			// Cell count follows maxCount, not the number of URLs loaded.
			return maxCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are a quarter of the screen width less 2 pixels; a 1080-pixel screen gives 268
			// by 268 with 2 pixels of padding per side.
			int itemWidth = mScreenWidth / 4 - 2;
			int itemHeight = mScreenWidth / 4 - 2;
			
			// A view is inflated on every call, so mImageHolder[position] is replaced each time
			// with the fresh image view.
			View view = mInflater.inflate(R.layout.album_grid_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.coach_show_pic);
			view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setPadding(2, 2, 2, 2);

			mImageHolder[position] = imageView;
			mImageHelper.setWidth(itemWidth);
			// Only a non-empty URL is loaded; otherwise the cell stays blank.
			if(mPicUrls[position] != null && mPicUrls[position].length() > 0 ) {
				mImageHelper.drawNetImageview(mPicUrls[position], imageView, itemWidth, false);
			}

			if(mIsSelected[position]){
				mImageHolder[position].setBackgroundColor(Color.parseColor("#0000FF"));
				mImageHolder[position].getDrawable().setAlpha(125);
			}
			return view;
		}  
	}
	
	

	
	/**********************************************************
	 * Callback of add items click listener
	 * 
	 *********************************************************/

	private class OnAddItemClickListner implements IosDialog.OnMyItemClickListner {
		@Override
		public void onClickItem(int which) {
			// The values 1 and 2 match the sheet items from addDialogShow: 1 uses the camera, 2
			// the gallery. Before Ice Cream Sandwich plain system intents are used with no crop;
			// later versions go through the crop helpers.
			switch(which){	
				case 1:
					// Add photos form camera
					if(FitnessAPI.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Intent tempIntent = new Intent("android.media.action.IMAGE_CAPTURE");
						String folder = FitnessAPI.getAppCacheFolder(CoachAlbumEditActivity.this);
						String fileName = folder + PIC_FROM_CAMERA;
						startActivityForResult(tempIntent, ALBUM_ADD_CAMERA_FILE);
					} else {
						updateAlbumfromCapture();
					}
					break;
				case 2:
					// Add photos from gallery
					if(FitnessAPI.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);				
						startActivityForResult(intent, ALBUM_ADD_IMAGE_FILE);
					} else {
						updateAlbumfromGallery();
					}
					break;
				default:
					break;
			}
		}		
	}
	
	
	private void addDialogShow() {
		// Shows a two-item action sheet whose values match the cases in OnAddItemClickListner.
		IosDialog iosDialog = new IosDialog(CoachAlbumEditActivity.this, mAddListener);
		List<SheetItem> listSheetItems = new ArrayList<SheetItem>();
		listSheetItems.add(new SheetItem("拍照", 1));			
		listSheetItems.add(new SheetItem("从相册选择", 2));
		iosDialog.setSheetItems(listSheetItems);
		iosDialog.show();
	}

	
	private void managerDialogShow(){
		// Enters manage mode: hides upload, blanks the right-hand action text, shows delete and
		// switches the message to the selection hint. The delete listener is attached again on
		// each call.
		mEditType = ALBUM_MANAGE;
		mUploadView.setVisibility(TextView.INVISIBLE);
		mTitleBar.showCustomAction_Text("");
		mDeleteButton.setVisibility(ImageView.VISIBLE);
		setMessageText();
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Delete goes on only when at least one photo is selected and the user confirms;
				// otherwise a toast is shown.
				int i = 0;
				for(; i < ALBUM_PIC_COUNT; i++)
					if(mIsSelected[i]) 
						break;
				if(i < ALBUM_PIC_COUNT){
					AlertDialog.Builder builder = new AlertDialog.Builder(CoachAlbumEditActivity.this);
					builder.setMessage(R.string.confirm_delete)
						       .setCancelable(false)
						       .setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
									    // Confirm returns to browse mode, then sends the delete;
									    // the flags stay set so getDeletedJson sees them, and they
									    // are cleared when the reread reply or an error arrives.
									    setToViewMode();
									    deleteAlbums();
						           }
						       })
						       .setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	    // Cancel returns to browse mode, clears all selections and
						        	    // redraws the grid so the tints disappear.
						        	    setToViewMode();
						        	    dialog.cancel();	
										for(int i = 0; i < ALBUM_PIC_COUNT; i++) 
											mIsSelected[i] = false;
										mAdapter.notifyDataSetChanged();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();						
					
				} else {
					Toast.makeText(CoachAlbumEditActivity.this, "请先选择图片！", Toast.LENGTH_LONG).show();
				}
				
			}
		});

	}
	
	

	// Handle system key down
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in manage mode leaves it and clears selections without closing the screen; back in
		// browse mode finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mEditType == ALBUM_MANAGE) {
				setToViewMode();
				for(int i = 0; i < ALBUM_PIC_COUNT; i++) 
					mIsSelected[i] = false;
				mAdapter.notifyDataSetChanged();
			} else {
				finish();
				return true;
			}
		}
			
		// Back is handled here; every other key goes on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	
	private void setToViewMode() {
		// Restores the browse controls but leaves the selection flags alone, so callers that drop
		// a selection clear it themselves.
		mEditType = ALBUM_PREVIEW;
		mUploadView.setVisibility(TextView.VISIBLE);
		mDeleteButton.setVisibility(ImageView.INVISIBLE);
		mTitleBar.showCustomAction_Text(R.string.personal_manager);
		setMessageText();
	}
	
	
	private void launchCoachAlbumPreviewActivity(int position){
		Intent in = new Intent();
		// Opens the preview screen by class name, passing a file path derived from the URL at the
		// tapped position.
		in.setClassName(CoachAlbumEditActivity.this.getApplicationContext(), "com.cyvinix.fitness.AlbumPrewView");
		String filePath = FitnessAPI.getFilePathFromUri(getApplicationContext(), mPicUrls[position]);
		in.putExtra(AlbumPrewView.ALBUM_PREVIEW, filePath);
		startActivity(in);
	}
	
}
