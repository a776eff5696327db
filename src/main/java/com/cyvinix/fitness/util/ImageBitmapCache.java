package com.cyvinix.fitness.util;

import android.graphics.Bitmap;

/**
 * Fixed cache of 30 URL-keyed bitmaps shared through getInstance. push and getBitmap both lock on
 * the class object.
 */
public class ImageBitmapCache {

	private final static int MAX_CACHE_COUNT = 30;
	
	private String[] mUrls;
	private Bitmap[] mBitmaps;
	private int[]    mTimes;  // Recently used more frequently,the higher the value
	
	private volatile static ImageBitmapCache mSelf = null;
	
	public static ImageBitmapCache getInstance() {
		if (mSelf == null) {
			synchronized (ImageBitmapCache.class) {
				if (mSelf == null) {
					mSelf = new ImageBitmapCache();
					mSelf.init();
				}
			}
		}
		return mSelf;
	}
	
	private void init() {
		this.mUrls = new String[MAX_CACHE_COUNT];
		this.mBitmaps = new Bitmap[MAX_CACHE_COUNT];
		this.mTimes = new int[MAX_CACHE_COUNT];
		for (int i = 0; i < MAX_CACHE_COUNT; ++i) {
			this.mUrls[i] = null;
			this.mBitmaps[i] = null;
			this.mTimes[i] = 0;
		}
	}
	
	/**
	 * Linear search that returns -1 when the URL is absent. url must not be null, since equals is
	 * called on it.
	 */
	private int find(String url) {
		int position = 0;
		while (position < MAX_CACHE_COUNT) {
			if (url.equals(this.mUrls[position])) {
				break;
			}
			++position;
		}
		return ((position == MAX_CACHE_COUNT) ? -1 : position);
	}
	
	// First free slot, or the least used slot when the cache is full
	private int findInsertPosition() {
		int position = 0;
		int time = this.mTimes[0];
		int ret = 0;
		while (position < MAX_CACHE_COUNT) {
			if (this.mUrls[position] == null) {
				break;
			}
			else if (time > this.mTimes[position]) {
				ret = position;
				time = this.mTimes[position];
			}
			++position;
		}
		
		return ((position >= MAX_CACHE_COUNT) ? ret : position);
	}
	
	public void push(String url,Bitmap bt){
		synchronized (ImageBitmapCache.class) {
			int position = find(url);
			if (position == -1) {
				position = findInsertPosition();
			}
			this.mUrls[position] = url;
			// The displaced bitmap is only dropped, not recycled: a view may still draw an earlier
			// getBitmap result for this slot.
			this.mBitmaps[position] = bt;
			// A new entry starts above every count, so the next pushes evict older, less read
			// entries before it.
			int top = 0;
			for (int time : this.mTimes) {
				top = Math.max(top, time);
			}
			this.mTimes[position] = top + 1;
		}
	}
	
	public Bitmap getBitmap(String url) {
		Bitmap bt = null;
		synchronized (ImageBitmapCache.class) {
			int position = find(url);
			if (position >= 0) {
				bt = this.mBitmaps[position];
				// Each hit raises the slot's count, which protects it from eviction.
				this.mTimes[position] += 1;
			}
		}
		return bt;
	}
}
