/*
 * Gives every subclass three things: a TitleBar wrapped above its content view, JSON GET requests
 * through Ion behind a spinner dialog, and image or message uploads on worker threads. GET replies
 * pass through handleResult or handleResults, which turn a rescode of "00001" into an error and
 * hand any other reply to overridable hooks. Uploads report back through MyHandler, which is
 * created in setContentView, so setContentView must run before any upload starts. mPhotoCache
 * holds a resized copy of an uploaded image until the server answers.
 */
package com.cyvinix.fitness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cyvinix.fitness.data.NetAccessResultData;
import com.cyvinix.fitness.photocropper.CropHandler;
import com.cyvinix.fitness.photocropper.CropParams;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.FitnessNetWorkErrorMessage;
import com.cyvinix.fitness.util.SimpleHttpHelper;

import java.util.List;
import java.util.concurrent.CancellationException;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity implements CropHandler{
	private static final boolean DISPLAY_ERROR_MES = true;

	private static final String ERROR_MESSAGE = "errmsg";

	private static final String ERROR_EXIT = "errexit";

	private static final int PROGRESS_DIALOG = 0;

	private static final int ERROR_DIALOG = 1;

	private static final int POST_IMAGE_FINISHED = 1;
	
	private static final int POST_MSG_FINISHED = 2;

	protected TitleBar mTitleBar;

	/**
	 * Non-null while a GET is outstanding; httpRequest_get and httpRequests_get do nothing while
	 * it is set.
	 */
	private String mCurrentRequest;

	private Runnable mImageUploadRunnable = null;
	private Runnable mMsgUploadRunnable = null;
	
	/**
	 * Created in setContentView on the main thread, so messages posted from the upload threads are
	 * handled on the main thread.
	 */
	private MyHandler mHandler = null;

	/**
	 * Resized copy of the image being uploaded; it is saved to the thumbnail cache on success and
	 * recycled on failure.
	 */
	private Bitmap mPhotoCache = null;

	private int mCacheWide;

	private int mCacheHigh;
	
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	
	/**
	 * Number of callbacks still expected from httpRequests_get; the dialog closes when the count
	 * reaches zero.
	 */
	private int mPendingRequests = 0;
	
	protected TitleBar getTitleBar() {
		
		return mTitleBar;
	}
	
	protected String getCurrentRequest() {
		
		return mCurrentRequest;
	}
	
	/**
	 * Also stores the width in mScreenWidth, which the diameter helpers read afterwards.
	 */
	public int getScreenWidth() {
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
		mScreenWidth = mDisplay.getWidth();

		return mScreenWidth;
	}
	
	public int getScreenHeight() {
		
		Display mDisplay = getWindowManager().getDefaultDisplay();
		mScreenHeight = mDisplay.getHeight();

		return mScreenHeight;
	}
	
	// return round image default width and height
	public int getDefaultTitleRoundImageDiameter() {
		
		getScreenWidth();
		getScreenHeight();
		// The diameter scales with width against a 640-pixel base: width 1080 gives 1080*120/640 =
		// 202 after integer division.
		int d = mScreenWidth*120/640;
		return d;
	}
	
	public int getDefaultSubRoundImageDiameter() {
		
		getScreenWidth();
		getScreenHeight();
		// Same scaling with 100 in place of 120: width 1080 gives 168.
		int d = mScreenWidth*100/640;
		return d;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void setContentView(int layoutResID) {
		
		// Inflated without a parent because the view is reparented into the wrapper layout.
		View view = getLayoutInflater().inflate(layoutResID, null);
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {

		// A vertical LinearLayout puts the fixed-height title bar on top, and the content below
		// takes all remaining space through weight 1.
		LinearLayout layout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.VERTICAL);

		View titleBar = View.inflate(this, R.layout.view_titlebar, null);
		int height = getResources().getDimensionPixelSize(
				R.dimen.title_bar_height);
		LinearLayout.LayoutParams titleBarLP = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		titleBar.setLayoutParams(titleBarLP);
		// The root of view_titlebar must be a TitleBar, or this cast throws.
		mTitleBar = (TitleBar) titleBar;

		// Replaces any params the view had, which is why the two-argument overload can ignore its
		// params.
		view.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		layout.addView(titleBar);
		layout.addView(view);
		
		// A new handler is made on each call, and the upload threads read the field when they
		// finish, so they post to the latest one.
		mHandler = new MyHandler();

		super.setContentView(layout);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {

		setContentView(view);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {

		Dialog dialog = null;

		switch (id) {
		case PROGRESS_DIALOG:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = dlg;
			// Cancelling the spinner with Back also cancels every Ion request this activity
			// started.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					cancelAll();
				}
			});
			break;
		case ERROR_DIALOG:
			
			// This dialog requires args carrying the message and the exit flag; a null bundle
			// throws here.
			String errmsg = args.getString(ERROR_MESSAGE);
			boolean exit = args.getBoolean(ERROR_EXIT);
			DialogInterface.OnClickListener listener = null;
			if (exit) {

				// Only with exit set does OK close the activity; otherwise the button just
				// dismisses the dialog, and the dialog cannot be cancelled any other way.
				listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						finish();
					}
				};
			}

			dialog = new AlertDialog.Builder(this).setMessage(errmsg).setCancelable(false)
					.setPositiveButton(R.string.ok, listener).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Cancels any Ion requests still grouped under this activity once it is being destroyed.
		cancelAll();
	}

	public void cancelAll() {

		// only this activity's requests: others may still wait for theirs
		Ion.getDefault(this).cancelAll(this);
	}

	public void httpRequest_get(String url) {

		// A GET issued while another is outstanding is dropped without notice.
		if (mCurrentRequest == null) {
			mCurrentRequest = url;
			showDialog(PROGRESS_DIALOG);
			// Ion is given this activity as its context, which is the group that cancelAll
			// cancels.
			Ion.with(this).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(final Exception e, final JsonObject result) {

					handleResult(e, result);
				}
			});
		}
	}
	
	public void httpRequests_get(List<String> urls) {

		if (mCurrentRequest == null) {

			showDialog(PROGRESS_DIALOG);
			// Each response decrements this count, so three URLs keep the dialog up until the
			// third callback.
			mPendingRequests = urls.size();
			
			for(String url: urls) {
				
				// The guard ends up holding the last URL; only its being non-null is tested.
				mCurrentRequest = url;
				// Copied into a final local so each callback reports the URL it was issued for.
				final String theUrl = url;
				Ion.with(this).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {

					@Override
					public void onCompleted(final Exception e, final JsonObject result) {

						handleResults(e, result, theUrl);
					}
				});
			}
		}
	}

	private BitmapFactory.Options getBitmapOption(int inSampleSize){

		// Requests a collection before decoding. inPurgeable lets the system reclaim pixel memory,
		// and an inSampleSize of 4 decodes at a quarter of each dimension.
		System.gc();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inSampleSize = inSampleSize;
		return options;
	}

	public void httpRequest_post_image(String url, String filePath, int cacheWide,
			int cacheHigh) {
		
		// When the file cannot be decoded, nothing is uploaded and no dialog is shown.
		Bitmap bm = FitnessAPI.getBitmapFromFile(filePath);
		if(bm != null){
			Bitmap centerMap = FitnessAPI.imageCrop(bm);
			// A zero width or height falls back to the screen width.
			if (cacheWide != 0) {
	
				mCacheWide = cacheWide;
			} else {
	
				mCacheWide = getScreenWidth();
			}
	
			if (cacheHigh != 0) {
	
				mCacheHigh = cacheHigh;
			} else {
	
				mCacheHigh = getScreenWidth();
			}
			mPhotoCache = FitnessAPI.resizeImage(centerMap, mCacheWide,
					mCacheHigh);
			// The upload thread reads filePath itself, so the decoded bitmaps are recycled right
			// after it starts; only mPhotoCache is kept.
			httpRequest_post(url, filePath);
			bm.recycle();
			centerMap.recycle();
		}
	}

	protected void httpRequest_postMsg(String url, String msg) {
		
		// Unlike GET, posts are not guarded by mCurrentRequest; MyHandler closes the dialog when
		// the thread reports back.
		showDialog(PROGRESS_DIALOG);
		mMsgUploadRunnable = new UploadMsgRunnable(url, msg);
		new Thread(mMsgUploadRunnable).start();
	}
	
	protected void httpRequest_post(String url, String filePath) {

		showDialog(PROGRESS_DIALOG);
		// The file name is the last path segment, so "/sdcard/a/b.jpg" gives "b.jpg". A path of
		// "/" splits into an empty array, which the length check catches, leaving an empty name.
		String[] items = filePath.split("/");

		String fileName = "";
		if (items.length > 0) {
			fileName = items[items.length - 1];
		}

		mImageUploadRunnable = new UploadImageRunnable(url, filePath, fileName);
		new Thread(mImageUploadRunnable).start();
	}

	private void handleResult(Exception e, JsonObject result) {

		// Cleared before the hooks run, so a subclass can start its next GET from inside
		// handleResult.
		dismissDialog(PROGRESS_DIALOG);
		mCurrentRequest = null;

		if (e != null) {

			// A cancelled request ends quietly; other failures are shown as a toast.
			if (!(e instanceof CancellationException)) {

				handleError(e.getMessage());
			}

		} else if (result != null) {

			// Every reply must carry rescode. "00001" marks a server-side error whose text is in
			// resmsg, and any other code counts as success.
			if("00001".equals(result.get("rescode").getAsString())) {
			
				JsonElement resmsg = result.get("resmsg");
				handleError(resmsg.getAsString());
			} else {
				
				handleResult(result);
			}

		}
	}

	private void handleResults(Exception e, JsonObject result, String url) {

		// the dialog and the guard stay until the last of the requests has come back
		if (--mPendingRequests <= 0) {
			dismissDialog(PROGRESS_DIALOG);
			mCurrentRequest = null;
		}

		// Each response is dispatched on its own, so results and errors arrive per URL, in
		// whatever order the replies come back.
		if (e != null) {

			if (!(e instanceof CancellationException)) {

				handleError(e.getMessage());
			}

		} else if (result != null) {

			if("00001".equals(result.get("rescode").getAsString())) {
			
				JsonElement resmsg = result.get("resmsg");
				handleErrors(resmsg.getAsString(), url);
			} else {
				
				handleResults(result, url);
			}

		}
	}

	protected void handleResult(JsonObject result) {

		// Override to handle result
	}

	protected void handleResults(JsonObject result, String url) {
		
	}
	
	protected void handleError(String errmsg) {
	
		handleError(errmsg, false);
	}

	protected void handleError(String errmsg, boolean exit) {
	
		String err_show = FitnessNetWorkErrorMessage.getNetWorkErrorMessage(errmsg, this);
		if (exit) {
			
			Bundle args = new Bundle();
			args.putString(ERROR_MESSAGE, err_show);
			args.putBoolean(ERROR_EXIT, exit);
			showDialog(ERROR_DIALOG, args);
		
		} else {
			
			Toast.makeText(this, err_show, Toast.LENGTH_LONG).show();
		}
	}

	protected void handleImagePostResult(String result) {

		// Text starting with "Error: " is passed on unparsed as the error message.
		if (result.startsWith("Error: ")) {

			handlePostResultError(result);
		} else {

			Gson gson = new Gson();
			NetAccessResultData.UploadPhotoResult data = gson.fromJson(result,
					NetAccessResultData.UploadPhotoResult.class);
			// A post succeeds only on rescode "00000", a stricter test than on the GET path, where
			// only "00001" is an error.
			if (!data.rescode.equals("00000")) {

				handlePostResultError(data.resmsg);
			} else {
				// The photoId in the reply is what handleImagePostResultOK derives the cache file
				// name from.
				handleImagePostResultOK(data.photoId);
			}
		}
	}

	protected void handleImagePostResultOK(String uptoUrl) {
		
		if (mPhotoCache != null) {

			// The thumbnail is cached under the name derived from the server's id, then the bitmap
			// is released.
			String fileName = FitnessAPI.getFileNameFromUri(uptoUrl);
			FitnessAPI.saveThumbImageToCache(this, mPhotoCache, mCacheWide,
					mCacheHigh, fileName);
			mPhotoCache.recycle();
			mPhotoCache = null;
		}
	}

	protected void handleMsgPostResult(String result) {
		
		if (result.startsWith("Error: ")) {

			handlePostResultError(result);
		} else {

			Gson gson = new Gson();
			NetAccessResultData.GeneralResult data = gson.fromJson(result, NetAccessResultData.GeneralResult.class);
			if (!data.rescode.equals("00000")) {

				handlePostResultError(data.resmsg);
			} else {
				
				handleMsgPostResultOK();
			}
		}
	}
	
	protected void handleMsgPostResultOK() {
		
	}

	protected void handlePostResultError(String msg) {

		// Releases the pending image so that a failed upload leaves nothing cached.
		if (mPhotoCache != null) {

			mPhotoCache.recycle();
			mPhotoCache = null;
		}
		
		String err_show = FitnessNetWorkErrorMessage.getNetWorkErrorMessage(msg, this);
		// DISPLAY_ERROR_MES is a constant true, so the toast is always shown.
		if (DISPLAY_ERROR_MES) {
		
			Toast.makeText(this, err_show, Toast.LENGTH_LONG).show();
		} 
	}
	
	protected void handleErrors(String errmsg, String url) {
		
		String err_show = FitnessNetWorkErrorMessage.getNetWorkErrorMessage(errmsg, this);
		if (DISPLAY_ERROR_MES) {
			
			Toast.makeText(this, err_show, Toast.LENGTH_LONG).show();
		}	
	}

	private class UploadImageRunnable implements Runnable {

		private String mUrl;
		private String mFilePath;
		private String mFileName;

		public UploadImageRunnable(String url, String filePath, String fileName) {

			mUrl = url;
			mFilePath = filePath;
			mFileName = fileName;
		}

		@Override
		public void run() {

			// Runs on its own thread, keeping the network call off the main thread; the result
			// string goes back through the handler.
			String result = SimpleHttpHelper.sendImageFile(mUrl, mFilePath, mFileName);

			Message msg = new Message();
			msg.what = POST_IMAGE_FINISHED;
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			// mHandler is null until setContentView has run, and sending would then throw on this
			// worker thread.
			mHandler.sendMessage(msg);
		}
	}
	
	private class UploadMsgRunnable implements Runnable {
		
		private String mUrl;
		private String mMsg;

		public UploadMsgRunnable(String url, String msg) {

			mUrl = url;
			mMsg = msg;
		}

		@Override
		public void run() {

			String result = SimpleHttpHelper.sendPostMessage(mUrl, mMsg);

			Message msg = new Message();
			msg.what = POST_MSG_FINISHED;
			Bundle data = new Bundle();
			data.putString("result", result);
			msg.setData(data);
			mHandler.sendMessage(msg);
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Bundle b = msg.getData();
			String val = b.getString("result");
			// The spinner is closed for both upload kinds before the result is handled.
			dismissDialog(PROGRESS_DIALOG);
			if (msg.what == POST_IMAGE_FINISHED) {

				handleImagePostResult(val);
			} else if(msg.what == POST_MSG_FINISHED) {
				
				handleMsgPostResult(val);
			}
		}
	}

	/**
	 * The crop callbacks are empty and getCropParams returns null, so cropping does nothing unless
	 * a subclass overrides them.
	 */
	@Override
	public void onPhotoCropped(Uri uri) {
	}

	@Override
	public void onCropCancel() {
	}

	@Override
	public void onCropFailed(String message) {
	}

	@Override
	public CropParams getCropParams() {
		return null;
	}

	@Override
	public Activity getContext() {
		
		return this;
	}
}
