/*
 * Tests the coach's profile, head photo, photo albums and photo downloads against a reset
 * FitnessServer, with the app cache created and 13800000000 logged in before each test.
 * answerWithPicture stands in for the camera, gallery or crop program: it writes a JPEG to the
 * output URI the app asked for and returns RESULT_OK. Photos are followed from server URL to the
 * thumbnail file at getFilePathFromUri, to the Bitmap in ImageBitmapCache, to the view drawing it,
 * compared by identity. Holding the server lets tests act while a reply is pending.
 */
package com.cyvinix.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.cyvinix.fitness.data.Student;
import com.cyvinix.fitness.data.StudentsManager;
import com.cyvinix.fitness.data.User;
import com.cyvinix.fitness.util.FitnessAPI;
import com.cyvinix.fitness.util.ImageBitmapCache;
import com.cyvinix.fitness.util.SimpleHttpHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Profile and head photo, albums and remote photos, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAlbumTest {
	/**
	 * The user logIn saved; its photo URLs are the seeded ones.
	 */
	private User coach;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshServer();
		// The app cache exists before login and before any screen downloads photos into it.
		FitnessAPI.createAppCache(AppTestSupport.app());
		coach = AppTestSupport.logIn("13800000000");
	}

	private static JsonObject info() throws Exception {
		return AppTestSupport.getJson("/coach/info?coachId=1");
	}

	private static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	private static String rowValue(ListView list, int position) {
		// Builds the row fresh through getView, so the value reflects the adapter's current data
		// even before layout.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.item_value)).getText().toString();
	}

	/** The bitmap a view shows (an ImageView's image or a TextView's left drawable), or null. */
	private static Bitmap shown(View view) {
		Drawable d = view instanceof ImageView ? ((ImageView) view).getDrawable()
				: ((TextView) view).getCompoundDrawables()[0];
		// Returns null when nothing is set or the drawable is not a BitmapDrawable.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static File thumb(String url) {
		// The local file a photo URL is downloaded to; once it exists, the download has finished.
		return new File(FitnessAPI.getFilePathFromUri(AppTestSupport.app(), url));
	}

	/** Clicks a row of the IosDialog action sheet by its text. */
	private static void sheet(String text) {
		// Finds the row by its text anywhere in the latest dialog's view tree and clicks it.
		AppTestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
	}

	/** Answers the camera, gallery or crop program as the host would: a picture at its output, OK. */
	private static IntentForResult answerWithPicture(Activity activity) throws Exception {
		IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The app names the destination through EXTRA_OUTPUT. The picture is written there before
		// the result is delivered, because the app reads that file on RESULT_OK.
		Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		FileOutputStream file = new FileOutputStream(out.getPath());
		picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
		file.close();
		// The result intent also carries the same URI as its data.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(out));
		return asked;
	}

	/** In SimpleEditActivity or SelectionListActivity: the title bar's OK, then back with the result. */
	private static void confirm(Activity editor, Activity caller) throws Exception {
		// Clicks whatever view shows the localized OK text, then hands the editor's result to the
		// caller.
		AppTestSupport.findText(decor(editor), editor.getString(R.string.ok)).performClick();
		AppTestSupport.returnResult(editor, caller);
	}

	@Test
	public void profileChangesGoToServerAndTheReloadedInfoIsShown() throws Exception {
		ActivityController<CoachMyResumeActivity> resumeCtl = Robolectric.buildActivity(CoachMyResumeActivity.class).setup();
		CoachMyResumeActivity resume = resumeCtl.get();
		ListView list = (ListView) resume.findViewById(R.id.full_list);
		// In the seeded profile, rows 3 to 6 hold name, sex, age and area.
		assertEquals("王教练", rowValue(list, 3));
		assertEquals("男", rowValue(list, 4));
		assertEquals("30", rowValue(list, 5));
		assertEquals("北京 朝阳区", rowValue(list, 6));

		AppTestSupport.clickRow(list, 3);
		SimpleEditActivity name = AppTestSupport.startNext(resume);
		assertEquals("王教练", ((EditText) name.findViewById(R.id.edit_content)).getText().toString());
		((EditText) name.findViewById(R.id.edit_content)).setText("张教练");
		// Holding the server keeps the name update unanswered while the screen is paused and
		// stopped. Once the screen resumes, the late reply must still reach the server and the
		// row.
		synchronized (AppTestSupport.holdServer()) {
			confirm(name, resume);
			resumeCtl.pause().stop(); // Home pressed before the reply, which still comes
		}
		resumeCtl.restart().start().resume();
		AppTestSupport.waitIdle(resume);
		assertEquals("张教练", info().get("name").getAsString());
		assertEquals("张教练", rowValue(list, 3));

		AppTestSupport.clickRow(list, 4);
		SelectionListActivity sex = AppTestSupport.startNext(resume);
		// Row 3 of the sex list is 女, which the server stores as 2.
		AppTestSupport.clickRow((ListView) sex.findViewById(R.id.full_list), 3);
		confirm(sex, resume);
		AppTestSupport.waitIdle(resume);
		assertEquals(2, info().get("sex").getAsInt());
		assertEquals("女", rowValue(list, 4));

		AppTestSupport.clickRow(list, 5);
		SimpleEditActivity age = AppTestSupport.startNext(resume);
		((EditText) age.findViewById(R.id.edit_content)).setText("201");
		confirm(age, resume);
		assertNull(resume.getCurrentRequest());
		assertEquals(resume.getString(R.string.over_max_age), ShadowToast.getTextOfLatestToast());
		AppTestSupport.clickRow(list, 5);
		age = AppTestSupport.startNext(resume);
		((EditText) age.findViewById(R.id.edit_content)).setText(""); // emptied: the age stays
		confirm(age, resume);
		assertNull(resume.getCurrentRequest());
		assertEquals("30", rowValue(list, 5));
		AppTestSupport.clickRow(list, 5);
		age = AppTestSupport.startNext(resume);
		((EditText) age.findViewById(R.id.edit_content)).setText("35");
		confirm(age, resume);
		AppTestSupport.waitIdle(resume);
		assertEquals(35, info().get("age").getAsInt());
		assertEquals("35", rowValue(list, 5));

		AppTestSupport.clickRow(list, 6);
		// Row 6 opens the area picker dialog. Moving its second wheel to index 1 turns 朝阳区 into
		// 海淀区 within 北京.
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.wheelcity_ccity)).setValue(1);
		picker.findViewById(R.id.citypicker_btsure).performClick();
		AppTestSupport.waitIdle(resume);
		assertFalse(picker.isShowing());
		assertEquals("北京 海淀区", info().get("area").getAsString());
		assertEquals("北京 海淀区", rowValue(list, 6));
	}

	@Test
	public void headPhotoFromCameraIsCroppedUploadedAndShown() throws Exception {
		final CoachMyResumeActivity resume = Robolectric.buildActivity(CoachMyResumeActivity.class).setup().get();
		final ListView list = (ListView) resume.findViewById(R.id.full_list);
		final String seeded = coach.getHeadPhoto();
		AppTestSupport.clickRow(list, 1);
		sheet("拍照");
		// The first answer goes to the capture intent; the app then asks for a crop, answered the
		// same way.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerWithPicture(resume).intent.getAction());
		IntentForResult crop = answerWithPicture(resume);
		// The crop is started for result with request code 127.
		assertEquals(127, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());

		// The upload runs asynchronously; the saved user's head photo URL changing shows it
		// finished.
		AppTestSupport.waitUntil(() -> !User.getUser(resume).getHeadPhoto().equals(seeded));
		String uploaded = info().get("headPhoto").getAsString();
		assertEquals(uploaded, User.getUser(resume).getHeadPhoto());
		// The new photo was also downloaded to its thumbnail file.
		assertTrue(thumb(uploaded).exists());
		Bitmap head = shown(list.getAdapter().getView(1, null, list).findViewById(R.id.item_value));
		// The profile row draws the very bitmap cached for the new URL.
		assertSame(ImageBitmapCache.getInstance().getBitmap(uploaded), head);
	}

	@Test
	public void albumUploadDeleteAndPreviewFollowTheServer() throws Exception {
		CoachAlbumListActivity albums = Robolectric.buildActivity(CoachAlbumListActivity.class).setup().get();
		ListView list = (ListView) albums.findViewById(R.id.full_list);
		// Each album shows its photo count out of five.
		assertEquals("2/5", ((TextView) list.getChildAt(0).findViewById(R.id.photos_count)).getText().toString());
		assertEquals("1/5", ((TextView) list.getChildAt(1).findViewById(R.id.photos_count)).getText().toString());
		AppTestSupport.clickRow(list, 0);
		final CoachAlbumEditActivity edit = AppTestSupport.startNext(albums);
		final TextView message = (TextView) edit.findViewById(R.id.message_title);
		final GridView grid = (GridView) edit.findViewById(R.id.album_grid);
		assertEquals("个人展示照片：2/5", message.getText().toString());
		assertEquals(2, grid.getAdapter().getCount());

		edit.findViewById(R.id.upload_button).performClick();
		sheet("从相册选择");
		assertEquals(Intent.ACTION_GET_CONTENT, answerWithPicture(edit).intent.getAction());
		AppTestSupport.waitUntil(() -> message.getText().toString().endsWith("3/5"));
		// The server now counts three personal photos.
		assertEquals(3, info().get("PhotoNum").getAsInt());
		assertEquals(3, grid.getAdapter().getCount());

		// After 管理, clicking a grid cell picks it for delete_photo, whereas a plain click later
		// opens the preview.
		AppTestSupport.findText(decor(edit), "管理").performClick();
		AppTestSupport.clickRow(grid, 0);
		edit.findViewById(R.id.delete_photo).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits for both the new count and the end of the request, so the server read
		// afterwards sees the deletion.
		AppTestSupport.waitUntil(() -> message.getText().toString().endsWith("2/5") && edit.getCurrentRequest() == null);
		JsonObject server = info();
		// Deleting the first photo empties photo1 and leaves photo2, so the grid's first cell is
		// now photo2.
		assertEquals("", server.get("photo1").getAsString());
		assertEquals(coach.getPhoto2(), server.get("photo2").getAsString());
		assertEquals(2, grid.getAdapter().getCount());

		final String first = coach.getPhoto2();
		// The preview draws from the thumbnail file, so the test waits until it exists.
		AppTestSupport.waitUntil(() -> thumb(first).exists());
		AppTestSupport.clickRow(grid, 0);
		AlbumPrewView preview = AppTestSupport.startNext(edit);
		Bitmap big = shown(preview.findViewById(R.id.preview_picture));
		// Robolectric records the path a bitmap was decoded from; the preview's image came from
		// photo2's thumbnail file.
		assertEquals(thumb(first).getPath(), shadowOf(big).getCreatedFromPath());
	}

	@Test
	public void fullAlbumRefusesUploadWithTheCodesText() throws Exception {
		File picture = new File(FitnessAPI.getAppCacheFolder(AppTestSupport.app()), "p.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Four uploads made straight to the server bring the course album to five, the limit shown
		// on screen.
		for (int i = 0; i < 4; i++) {
			SimpleHttpHelper.sendImageFile(FitnessAPI.COACH_UPLOAD_COURSE_PHOTO + "?coachId=1", picture.getPath(), "p.png");
		}
		AppTestSupport.logIn("13800000000");
		Intent course = new Intent().putExtra(CoachAlbumEditActivity.ALBUM_EDIT_MODE, CoachAlbumEditActivity.ALBUM_EDIT_COURSE);
		CoachAlbumEditActivity edit = Robolectric.buildActivity(CoachAlbumEditActivity.class, course).setup().get();
		assertEquals("课程展示照片：5/5", ((TextView) edit.findViewById(R.id.message_title)).getText().toString());
		edit.findViewById(R.id.upload_button).performClick();
		// At the limit, the click shows the toast and opens no action sheet.
		assertEquals("课程展示最多上传5张", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void photosAreDownloadedToThumbnailFilesCachedDrawnAndReusedByLaterScreens() throws Exception {
		CoachAlbumListActivity albums = Robolectric.buildActivity(CoachAlbumListActivity.class).setup().get();
		final String photo = coach.getFirstPersonPhoto();
		final ImageBitmapCache cache = ImageBitmapCache.getInstance();
		// The album list starts the first personal photo's download; the test polls until it is
		// cached.
		AppTestSupport.waitUntil(() -> cache.getBitmap(photo) != null);
		Bitmap cached = cache.getBitmap(photo);
		assertTrue(thumb(photo).exists());
		ListView list = (ListView) albums.findViewById(R.id.full_list);
		// The album row draws that same cached bitmap.
		assertSame(cached, shown(list.getChildAt(0).findViewById(R.id.album_head)));
		// legacy graphics describe how a bitmap was made: the album's is the thumbnail file scaled,
		// the head photo's (round-cornered) a new bitmap with the thumbnail drawn into it
		assertTrue(shadowOf(cached).getDescription().startsWith("Bitmap for file:" + thumb(photo).getPath()));

		final CoachMyResumeActivity resume = Robolectric.buildActivity(CoachMyResumeActivity.class).setup().get();
		final String head = coach.getHeadPhoto();
		AppTestSupport.waitUntil(() -> cache.getBitmap(head) != null);
		// The head photo's bitmap is drawn from its thumbnail, so its description names the
		// thumbnail path.
		String round = shadowOf(cache.getBitmap(head)).getDescription();
		assertTrue(round, round.startsWith("Bitmap (") && round.contains(thumb(head).getPath()));

		// a later screen draws from the file at once: no download to wait for, the same bitmap
		CoachAlbumEditActivity edit = Robolectric.buildActivity(CoachAlbumEditActivity.class).setup().get();
		GridView grid = (GridView) edit.findViewById(R.id.album_grid);
		// getView is called straight away, with no wait, and must return the bitmap already
		// cached.
		assertSame(cached, shown(grid.getAdapter().getView(0, null, grid).findViewById(R.id.coach_show_pic)));
	}

	@Test
	public void aStudentRowReusedForAnotherStudentShowsThatStudentsPhoto() throws Exception {
		StudentsManager.instance(AppTestSupport.app()).saveLocalStudents(
				AppTestSupport.getJson("/coach/listMembers?coachId=1").toString());
		final ImageBitmapCache cache = ImageBitmapCache.getInstance();
		ListView list;
		View row;
		// While the server is held, no photo can arrive. The row is bound to 张三, which requests
		// photo1, and then the same row view is rebound to 李四, which requests photo2.
		synchronized (AppTestSupport.holdServer()) {
			list = (ListView) Robolectric.buildActivity(StudentsListActivity.class).setup().get().findViewById(R.id.full_list);
			row = list.getAdapter().getView(0, null, list); // 张三's photo is on its way
			list.getAdapter().getView(1, row, list); // the row is reused for 李四 before it comes
		}
		final ImageView head = (ImageView) row.findViewById(R.id.student_head);
		final String photo1 = ((Student) list.getAdapter().getItem(0)).getHeadPhoto();
		final String photo2 = ((Student) list.getAdapter().getItem(1)).getHeadPhoto();
		// Once both downloads land, the row must show photo2; photo1 arriving for the old binding
		// must not overwrite it.
		AppTestSupport.waitUntil(() -> cache.getBitmap(photo1) != null && cache.getBitmap(photo2) != null
				&& shown(head) == cache.getBitmap(photo2));

		list.getAdapter().getView(0, row, list); // from the thumbnail at once
		assertSame(cache.getBitmap(photo1), shown(head));
		list.getAdapter().getView(2, row, list); // 王五 has no photo
		// 王五's row falls back to the empty_avatar resource.
		assertEquals(R.drawable.empty_avatar, shadowOf(head.getDrawable()).getCreatedFromResId());
	}
}
