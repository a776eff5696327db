package com.cyvinix.fitness.photocropper;

import android.net.Uri;

import java.io.File;

/**
 * A square crop: its output size and the file Uri the picture is written to, in the app's cache
 * (the platform points java.io.tmpdir at the app's cache folder).
 */
public class CropParams {
	public static final String CROP_FILE_NAME = "crop_cache_file.jpg";

	public Uri uri;
	public int outputX;
	public int outputY;

	public CropParams(int outputX, int outputY) {
		this.outputX = outputX;
		this.outputY = outputY;
		this.uri = Uri.fromFile(new File(System.getProperty("java.io.tmpdir"), CROP_FILE_NAME));
	}
}
