/*
 * Builds the intents for a camera shot, a gallery pick with cropping, and a crop of an existing
 * file, all writing to the CropParams file Uri, and passes activity results to a CropHandler. A
 * camera result is not final: handleResult starts a crop of params.uri with REQUEST_CROP, and only
 * that crop's result reaches onPhotoCropped.
 */
package com.cyvinix.fitness.photocropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Intents for taking or picking a picture and cropping it into CropParams.uri, and the handling
 * of their results. Request codes: REQUEST_CROP (127) for a crop, REQUEST_CAMERA (128) for a
 * photo that is cropped next.
 */
public class CropHelper {
	public static final int REQUEST_CROP = 127;
	public static final int REQUEST_CAMERA = 128;
	private static final String CROP_ACTION = "com.android.camera.action.CROP";
	private static final String IMAGE_TYPE = "image/*";

	public static void clearCachedCropFile(Uri uri) {
		// Only a Uri with a path maps to a file here; any other Uri is left alone.
		if (uri != null && uri.getPath() != null) {
			File file = new File(uri.getPath());
			if (file.exists()) {
				file.delete();
			}
		}
	}

	public static Intent buildCaptureIntent(Uri uri) {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
	}

	public static Intent buildCropFromGalleryIntent(CropParams params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType(IMAGE_TYPE);
		return putCropExtras(intent, params);
	}

	private static Intent buildCropFromUriIntent(CropParams params) {
		Intent intent = new Intent(CROP_ACTION);
		intent.setDataAndType(params.uri, IMAGE_TYPE);
		return putCropExtras(intent, params);
	}

	private static Intent putCropExtras(Intent intent, CropParams params) {
		// Asks for a square crop at the params' output size, as JPEG, written to params.uri
		// instead of returned in the result intent (return-data false).
		return intent.putExtra("crop", "true")
				.putExtra("aspectX", 1)
				.putExtra("aspectY", 1)
				.putExtra("outputX", params.outputX)
				.putExtra("outputY", params.outputY)
				.putExtra("scale", true)
				.putExtra("return-data", false)
				.putExtra("outputFormat", "JPEG")
				.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
	}

	public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
		if (handler == null) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			handler.onCropCancel();
			return;
		}
		// Results other than OK and CANCELED are ignored without notifying the handler.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		CropParams params = handler.getCropParams();
		if (params == null) {
			handler.onCropFailed("CropParams is null");
			return;
		}
		if (requestCode == REQUEST_CROP) {
			// Success is judged by the output file existing, because the crop returns no image
			// data.
			if (new File(params.uri.getPath()).exists()) {
				handler.onPhotoCropped(params.uri);
			} else {
				handler.onCropFailed("no cropped file at " + params.uri.getPath());
			}
		} else if (requestCode == REQUEST_CAMERA) {
			// The crop reads the photo from params.uri, so the capture must have written it there;
			// its result comes back with REQUEST_CROP.
			handler.getContext().startActivityForResult(buildCropFromUriIntent(params), REQUEST_CROP);
		}
	}
}
