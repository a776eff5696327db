package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.FitnessNetWorkErrorMessage;
import com.cyvinix.fitness.util.ImageBitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The rules the photo and error paths rest on: ImageBitmapCache's slots and the error keyword mapping. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRulesTest {

	private static Bitmap bitmap() {
		return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void bitmapCacheReusesAUrlsSlotKeepsDisplacedBitmapsAndEvictsOlderLessReadEntries() throws Exception {
		AppTestSupport.freshServer();
		ImageBitmapCache cache = ImageBitmapCache.getInstance();
		Bitmap first = bitmap();
		Bitmap second = bitmap();
		cache.push("u0", first);
		cache.push("u0", second);
		assertSame(second, cache.getBitmap("u0"));
		assertFalse(first.isRecycled()); // a view may still draw it

		// u0 (pushed twice, in one slot) and u1..u29 fill the 30 slots; u0 is read most, u1 not at all
		Bitmap[] kept = new Bitmap[30];
		for (int i = 1; i < 30; i++) {
			kept[i] = bitmap();
			cache.push("u" + i, kept[i]);
		}
		for (int i = 2; i < 30; i++) {
			assertSame(kept[i], cache.getBitmap("u" + i));
		}
		for (int i = 0; i < 40; i++) {
			cache.getBitmap("u0");
		}
		Bitmap newest = bitmap();
		cache.push("u30", newest);
		assertNull(cache.getBitmap("u1"));
		assertFalse(kept[1].isRecycled());
		assertSame(second, cache.getBitmap("u0"));

		// a new entry starts above the others, so the next push evicts an older one
		cache.push("u31", bitmap());
		assertSame(newest, cache.getBitmap("u30"));
		assertNull(cache.getBitmap("u2"));
	}

	@Test
	public void resizedLoadDecodesAPhotoAtAboutTheAskedSize() throws Exception {
		File photo = new File(AppTestSupport.app().getFilesDir(), "big.png");
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", photo);
		Bitmap small = FitnessAPI.getResizeImageFromFile(photo.getPath(), 100, true);
		assertTrue(small.getWidth() + "x" + small.getHeight(), small.getWidth() <= 200 && small.getHeight() <= 150);
	}

	@Test
	public void errorKeywordsMapToTheirTextsByFirstMatchInListOrder() {
		Context context = AppTestSupport.app();
		assertEquals(context.getString(R.string.checkcode_verify_failed),
				FitnessNetWorkErrorMessage.getNetWorkErrorMessage("checkcode.verify.failed", context));
		assertEquals(context.getString(R.string.upload_personal_photo_failed),
				FitnessNetWorkErrorMessage.getNetWorkErrorMessage("Error: upload.personal.photo.failed (5)", context));
		// both keywords are in the message: the one listed first in the table wins, not the first in the text
		assertEquals(context.getString(R.string.system_err),
				FitnessNetWorkErrorMessage.getNetWorkErrorMessage("user.not.exist after systemErr", context));
		assertEquals(context.getString(R.string.network_general_error),
				FitnessNetWorkErrorMessage.getNetWorkErrorMessage("java.net.ConnectException", context));
		assertEquals(context.getString(R.string.network_general_error),
				FitnessNetWorkErrorMessage.getNetWorkErrorMessage(null, context));
	}
}
