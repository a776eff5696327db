package com.cyvinix.fitness.photocropper;

import android.app.Activity;
import android.net.Uri;

/**
 * 裁剪处理接口，需要使用截图功能的Activity都应该实现该接口
 * 
 *
 */
public interface CropHandler {
	//获得设置CropParams的接口
	public CropParams getCropParams();
	
	public Activity getContext();
	/**
	 * 处理裁剪文件
	 * @param uri 裁剪文件的URI
	 */
	public void onPhotoCropped(Uri uri);
	
	/**
	 * 取消裁剪的回调
	 */
	public void onCropCancel();
	
	/**
	 * 无法获得裁剪文件时的回调
	 * @param message 失败消息
	 */
	public void onCropFailed(String message);
}
