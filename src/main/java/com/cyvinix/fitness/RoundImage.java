/*
 * Masks an image with a filled circle to produce a round bitmap, starting from either a drawable
 * resource or an existing Bitmap.
 */
package com.cyvinix.fitness;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Round-clipped copies of images: a 2r x 2r bitmap showing the image inside a circle of radius r.
 */
public class RoundImage {

	public static Bitmap getRoundImage(Context context, int drawableResId, int radius) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawableResId);
		return getRoundImage(context, bmp, radius);
	}

	public static Bitmap getRoundImage(Context context, Bitmap bmp, int radius) {
		int d = radius * 2;
		Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(radius, radius, radius, paint);
		// With SRC_IN the image is kept only where the circle already drew alpha, so everything
		// outside the circle stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is scaled into the d x d square, so a non-square image is stretched.
		canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, d, d), paint);
		return output;
	}
}
