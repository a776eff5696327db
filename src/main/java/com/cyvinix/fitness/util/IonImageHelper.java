/*
 * Shows remote images in ImageViews, or as the left compound drawable of TextViews, backed by a
 * thumbnail folder on disk and the shared in-memory ImageBitmapCache. When the file named after
 * the URL's last path segment exists, drawNetImage decodes it, or reuses the cached bitmap, and
 * draws at once. Otherwise it queues a DrawJob for the view and starts one Ion download per URL,
 * grouped under this helper. On success the callback saves the image to disk, decodes it back,
 * caches it and draws it on every queued view for that URL. mLoadUrls and mListImagesData are
 * shared by drawNetImage, the callback and clear().
 */
package com.cyvinix.fitness.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.cyvinix.fitness.ActivityUtil;
import com.cyvinix.fitness.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public class IonImageHelper {
	private BaseActivity mActivity;
	/**
	 * URLs whose download has started. An entry leaves this list on a failed download or on
	 * clear().
	 */
	private ArrayList<String> mLoadUrls = new ArrayList<String>();
	/**
	 * Views waiting for a URL. The callback paints every job whose URL matches.
	 */
	private ArrayList<DrawJob> mListImagesData = new ArrayList<DrawJob>();
	private ImageBitmapCache mBtCache = null;
	/**
	 * Overwritten with w by each draw call, so a value from setWidth lasts only until the next
	 * draw.
	 */
	private int mImageWidth = 100;
	
	public IonImageHelper(BaseActivity activity) {
		this.mActivity = activity;
		// Every helper shares the one process-wide bitmap cache, so a bitmap decoded for one
		// screen is reused by another.
		this.mBtCache = ImageBitmapCache.getInstance();
	}
	
	private String fileNameFromUrl(String url) {
		String fileName = "";
		String[] values = url.split("/");
		int length = values.length;
		if (length > 0) {
			fileName = values[length - 1];
		}
		return fileName;
	}
	
	public void setWidth(int w) {
		this.mImageWidth = w;
	}
	
	/**
	 * Cancels the downloads that this helper started, not the other requests of its activity or
	 * of other activities. It also forgets queued views and started URLs, so later calls request
	 * again.
	 */
	public void clear() {
		Ion.getDefault(mActivity).cancelAll(this);
		this.mLoadUrls.clear();
		this.mListImagesData.clear();
	}
	
	private boolean isDrawJobExist(String photoUrl,View view) {
		boolean exist = false;
		for (DrawJob vh : this.mListImagesData) {
			if (vh.url.equals(photoUrl) && vh.view == view) {
				exist = true;
				break;
			}
		}
		return exist;
	}
	
	/**
	 * Matches on the view alone and never compares photoUrl; drawNetImage has already dropped the
	 * view's jobs for other URLs, so a view queued for this URL is not queued again.
	 */
	private boolean isDrawViewExist(String photoUrl,View view) {
		boolean exist = false;
		for (DrawJob vh : this.mListImagesData) {
			if (vh.view == view) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	private void drawNetImage(final String photoUrl, View view, Drawable right, int w, boolean isRoundCorner) {
		String   fileName = fileNameFromUrl(photoUrl);
		String   cacheFilePath = FitnessAPI.getThumbCacheFolder(mActivity) + "/" + fileName;
		File     fCache = new File(cacheFilePath);

		// The width is also kept for later callbacks, which take it through the value passed to
		// their constructor.
		this.mImageWidth = w;
		// A view shows only the URL asked last: its queued jobs for other URLs are dropped.
		for (int i = mListImagesData.size() - 1; i >= 0; --i) {
			DrawJob vh = mListImagesData.get(i);
			if (vh.view == view && !vh.url.equals(photoUrl)) {
				mListImagesData.remove(i);
			}
		}
		
		// The memory cache is consulted only when the disk file exists. Its key is the full URL,
		// while the disk key is just the file name.
		if (fCache.exists()) {	
			try {
				Bitmap dispBm = this.mBtCache.getBitmap(photoUrl);
				if (dispBm == null) {
					if (isRoundCorner) {
						dispBm = ActivityUtil.getRoundCornerImage(cacheFilePath, this.mImageWidth);
					}
					else {
						Bitmap cacheBm = BitmapFactory.decodeFile(cacheFilePath);
						dispBm = FitnessAPI.resizeImage(cacheBm, this.mImageWidth, this.mImageWidth);
						cacheBm.recycle();
					}
					
					this.mBtCache.push(photoUrl, dispBm);
			}
			
				if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(dispBm);
				}
				else if (view instanceof TextView) {
					Drawable left = new BitmapDrawable(mActivity.getResources(), dispBm);
					TextView textView = (TextView) view;
					textView.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			
			// Any job still queued for this view is for this same URL, so the view is not queued
			// twice.
			boolean drawExist = isDrawViewExist(photoUrl,view);
			if (!drawExist) {
				mListImagesData.add(new DrawJob(photoUrl, view));
				FutureCallback<Bitmap> callBack;
				if (view instanceof TextView) {
					// The callback gets half the width and doubles it again. w = 101 gives 50, so
					// the image is drawn at 100. A TextView's callback also keeps the right
					// drawable.
					callBack = new NetImageCallBack(photoUrl,this.mImageWidth / 2, right, isRoundCorner);
				}
				else {
					callBack = new NetImageCallBack(photoUrl,this.mImageWidth / 2, isRoundCorner);
				}
				try {
					// A second view asking for a URL already loading gets a DrawJob but no new
					// request. The callback built above is then unused, and the first download
					// paints both views.
					if (photoUrl != null && photoUrl.length() > 0
							&& !this.mLoadUrls.contains(photoUrl)) {
						mLoadUrls.add(photoUrl);
						// Grouping by this helper is what lets clear() cancel exactly these
						// requests.
						Ion.with(mActivity).load(photoUrl).group(this).asBitmap().setCallback(
								callBack);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void drawTextViewLeftImage(String photoUrl, View view, Drawable right,
			int w) {
		drawNetImage(photoUrl, view, right, w, true);
	}

	public void drawNetImageview(String photoUrl, View view, int w, boolean isRoundCorner) {
		drawNetImage(photoUrl, view, null, w, isRoundCorner);
	}

	private class NetImageCallBack implements FutureCallback<Bitmap> {
		private Drawable mRight;
		private String mUrl;
		private int mRadius;
		private boolean isRoundCorner;
		
		public NetImageCallBack(String url, int r, boolean rc) {
			this.mUrl = url;
			this.mRadius = r;
			this.mRight = null;
			isRoundCorner = rc;
		}
		
		public NetImageCallBack(String url, int r, Drawable right, boolean rc) {
			this.mUrl = url;
			this.mRadius = r;
			this.mRight = right;
			isRoundCorner = rc;
		}

		@Override
		public void onCompleted(Exception exception, Bitmap result) {
			try {
				if (result != null) {
					// The download is stored at screen width in both dimensions and read back from
					// that file, so the shown bitmap comes from the same copy later draws find on
					// disk.
					int cacheWide = mActivity.getScreenWidth();
					FitnessAPI.saveThumbImageToCache(mActivity, result, cacheWide,cacheWide, fileNameFromUrl(mUrl));
					String cachePath = FitnessAPI
							.getThumbCacheFolder(mActivity)
							+ "/"
							+ fileNameFromUrl(this.mUrl);
					// From here on only the saved file is used.
					result.recycle();
					Bitmap dispBm;
					if (isRoundCorner) {
						dispBm = ActivityUtil.getRoundCornerImage(cachePath,
								this.mRadius * 2);
					} else {
						Bitmap cacheBm = BitmapFactory.decodeFile(cachePath);
						// Width and height both use this request's value.
						dispBm = FitnessAPI.resizeImage(cacheBm, this.mRadius * 2,
								this.mRadius * 2);
						cacheBm.recycle();
					}

					mBtCache.push(this.mUrl, dispBm);

					// Every view queued for this URL is painted, covering views that were queued
					// while the download ran.
					for (DrawJob vh : mListImagesData) {
						if (this.mUrl.equals(vh.url)) {
							if (vh.view instanceof ImageView) {
								((ImageView) vh.view).setImageBitmap(dispBm);
							} else if (vh.view instanceof TextView) {
								BitmapDrawable bd = new BitmapDrawable(
										mActivity.getResources(), dispBm);
								((TextView) vh.view)
										.setCompoundDrawablesWithIntrinsicBounds(
												bd, null, this.mRight, null);
							}
						}
					}
				} else if (!(exception instanceof CancellationException)) {
					// A failed download is forgotten, so the next draw of this URL asks again
					// (a cancelled one was already forgotten by clear()).
					mLoadUrls.remove(this.mUrl);
					// Walking backwards keeps the remaining indices valid while removing every job
					// for the failed URL.
					for (int i = mListImagesData.size() - 1; i >= 0; --i) {
						if (this.mUrl.equals(mListImagesData.get(i).url)) {
							mListImagesData.remove(i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Pairs a URL with its target view. Views are compared by identity, not equals.
	 */
	public class DrawJob {
		public String url;
		public View view;

		public DrawJob(String u, View v) {
			this.url = u;
			this.view = v;
		}

	}

}
