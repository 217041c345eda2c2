/*
 * Runs Studio through its stages on the ava pack under Robolectric: picking a photo, dressing the
 * character layer by layer, and the final image with its save, e-mail and Twitter exits. Each test
 * starts from the fixture's opened Studio and moves on with pick, next and idle; checks go through
 * views found by resource name and through Studio's fields pickingImage, shaking and character.
 * Where an action can fail, it is done once to see it work, then the environment is changed and it
 * is done again to see the failure message.
 */
package com.belberex.chibi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.belberex.chibi.model.ChibiLayer;
import com.belberex.chibi.util.PacksUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StudioTest extends StudioFixture {

	@Test
	public void opensWithATabPerLayerAndTheFirstLayersOptions() {
		LinearLayout tabs = (LinearLayout) view("scrolltopcontent");
		// Six tabs, one for each layer of ava's pack as unzipped; the skin test below adds a
		// seventh.
		assertEquals(6, tabs.getChildCount());
		assertEquals("Poses", text(tabs, 0));
		assertEquals("Background", text(tabs, 5));
		assertEquals("Pose", text((LinearLayout) view("scrollbottomcontent"), 0));
		assertEquals(2, ((LinearLayout) view("scrollbottomsubcontent")).getChildCount());
		// Next stays off until a photo has been picked.
		assertFalse(view("bt_next").isEnabled());
	}

	@Test
	public void aPickedPhotoIsTurnedByItsExifAndEnablesNext() throws Exception {
		pick(photo(true));

		Bitmap shown = ((BitmapDrawable) ((ImageView) view("studio_image")).getDrawable()).getBitmap();
		// The photo is stored 40 wide and 20 high with orientation 6, so a 20×40 bitmap shows it
		// was turned by its EXIF.
		assertEquals(20, shown.getWidth());
		assertEquals(40, shown.getHeight());
		assertTrue(view("bt_next").isEnabled());
		assertEquals(View.GONE, view("panel_pick_buttons").getVisibility());
		// After a good result the pick buttons hide and pickingImage is cleared.
		assertFalse(studio.pickingImage);
	}

	@Test
	public void aGalleryPhotoWithNoPathIsReadFromItsContent() throws Exception {
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The provider answers every query with an empty cursor of the asked columns, so no file
		// path can be looked up for the uri and the picture must come from the stream registered
		// for it.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		byte[] jpeg = Files.readAllBytes(photo(false).toPath());
		shadowOf(studio.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
		pick(photo);

		assertTrue(view("bt_next").isEnabled());
		// Width 40 shows the unturned photo was decoded from those bytes.
		assertEquals(40, ((BitmapDrawable) ((ImageView) view("studio_image")).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aSkinWithNoPictureForThePoseLeavesItsLayerEmpty() throws Exception {
		File xml = new File(AppSettings.dataRoot, "v1_ava/ava.xml");
		// A skin layer holding only a colour, and no picture, is put into the pack's xml just
		// before the background.
		FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8").replace("<background", "<skin lang=\"L_BODY\" type=\"colour\" instance=\"skin\">"
				+ "<colour default=\"FFFFD5B0\" lang=\"O_COLOUR\"><c>FFFFD5B0</c></colour></skin><background"), "UTF-8");
		// The layers are re-read from the edited xml into ava's entry in AppSettings.characters,
		// then a new Studio is built from it.
		AppSettings.characters.get("ava").layers = PacksUtils.getCharacterLayers(1, "ava", "ava.xml");
		studio = Robolectric.buildActivity(Studio.class, new Intent().putExtra("chibi", "ava")).setup().get();

		// Seven tabs: the six from before plus the added skin.
		assertEquals(7, ((LinearLayout) view("scrolltopcontent")).getChildCount());
	}

	@Test
	public void aPhotoThatCantBeReadLeavesThePicker() throws Exception {
		pick(new File(fixtures.folder, "missing.jpg"));

		// A file that doesn't exist still ends the picking, but next stays off and the pick
		// buttons stay on screen.
		assertFalse(studio.pickingImage);
		assertFalse(view("bt_next").isEnabled());
		assertEquals(View.VISIBLE, view("panel_pick_buttons").getVisibility());
	}

	@Test
	public void theFaceIsCutAndPlacedAtThePoseAndVariationsChange() throws Exception {
		pick(photo(false));
		next();
		com.zenrodor.TouchImage.TouchImage face = (com.zenrodor.TouchImage.TouchImage) view("viewface");
		assertNotNull(face.getDrawable());
		View panel = view("chibipanel");
		// The face goes to (298, 180) of a 597×767 layout, scaled to the panel; with integer
		// division a 597-wide panel gives exactly 298.
		assertEquals(298 * panel.getLayoutParams().width / 597, face.getPan().x, 0.01);
		assertEquals(180 * panel.getLayoutParams().height / 767, face.getPan().y, 0.01);

		// the hair tab: tap the second style, then swipe round both ways
		((LinearLayout) view("scrolltopcontent")).getChildAt(1).performClick();
		// Hair is layer 1, the same index as the tab clicked above.
		ChibiLayer hair = studio.character.layers.get(1);
		ImageView hairView = (ImageView) ((android.widget.FrameLayout) view("panelhead")).getChildAt(0);
		Object before = hairView.getDrawable();
		((LinearLayout) view("scrollbottomsubcontent")).getChildAt(1).performClick();
		idle(Duration.ofMillis(200));
		assertEquals(1, hair.options.get(0).currentSelected);
		assertNotEquals(before, hairView.getDrawable());
		// A swipe from x 300 to 100 moves the choice from 1 to 0, and one from 100 to 300 moves it
		// back to 1.
		touch(view("viewTouch"), MotionEvent.ACTION_DOWN, 300);
		touch(view("viewTouch"), MotionEvent.ACTION_UP, 100);
		idle(Duration.ofMillis(200));
		assertEquals(0, hair.options.get(0).currentSelected);
		touch(view("viewTouch"), MotionEvent.ACTION_DOWN, 100);
		touch(view("viewTouch"), MotionEvent.ACTION_UP, 300);
		idle(Duration.ofMillis(200));
		assertEquals(1, hair.options.get(0).currentSelected);

		// the face tab's slider tints the face; going back resets it
		((LinearLayout) view("scrolltopcontent")).getChildAt(2).performClick();
		// Tab 2 is the face; its options show the seek bar, and moving it to 80 puts a colour
		// filter on the face.
		SeekBar slider = (SeekBar) view("seekbar");
		assertEquals(View.VISIBLE, slider.getVisibility());
		slider.setProgress(80);
		assertNotNull(face.getColorFilter());
		// Going back a stage sets the slider to 50 again and turns next off.
		touch(view("bt_previous"), MotionEvent.ACTION_DOWN, 0);
		assertEquals(50, slider.getProgress());
		assertFalse(view("bt_next").isEnabled());
	}

	@Test
	public void aShakeChangesEveryLayerAndEnds() throws Exception {
		pick(photo(false));
		next();
		int[] before = new int[6];
		// The first option's choice per layer before shaking; a layer with no options counts as 0.
		for (int i = 0; i < 6; i++)
			before[i] = studio.character.layers.get(i).options.isEmpty() ? 0 : studio.character.layers.get(i).options.get(0).currentSelected;

		view("bt_shake").performClick();
		assertEquals(View.VISIBLE, view("shakingpanel").getVisibility());
		// After half a second the shake tip is on screen; two more seconds and the shake has ended
		// and its panel is gone.
		idle(Duration.ofMillis(500));
		assertTrue(view("tipShake").isShown());
		idle(Duration.ofSeconds(2));

		assertFalse(studio.shaking);
		assertEquals(View.GONE, view("shakingpanel").getVisibility());
		// Every layer but index 2, the face, must land on a different first-option choice.
		for (int i : new int[] { 0, 1, 3, 4, 5 })
			assertNotEquals(before[i], studio.character.layers.get(i).options.get(0).currentSelected);
	}

	@Test
	public void accelerometerReadingsShakeOnlyWhileDressing() throws Exception {
		// A shake before a photo is picked is ignored; after pick and next the same readings start
		// one.
		shakeTheDevice();
		assertFalse(studio.shaking);

		pick(photo(false));
		next();
		shakeTheDevice();
		assertTrue(studio.shaking);
	}

	/** A still reading, then a strong one, through the SensorManager Studio listens to. */
	void shakeTheDevice() throws InterruptedException {
		ShadowSensorManager sensors = shadowOf((SensorManager) studio.getSystemService(Context.SENSOR_SERVICE));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Thread.sleep puts a real 150 ms pause between the two readings; the second gives 300 on
		// every axis.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 0, 0, 0 }).build());
		Thread.sleep(150);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 300, 300, 300 }).build());
	}

	@Test
	public void theFinalImageIsShownAndBackStepsThroughTheStages() throws Exception {
		toFinal();
		Bitmap result = ((BitmapDrawable) ((ImageView) view("viewFinal")).getDrawable()).getBitmap();
		// The final bitmap is 597×767, the reference size the face placement is scaled from.
		assertEquals(597, result.getWidth());
		assertEquals(767, result.getHeight());
		assertEquals(View.VISIBLE, view("panel_export").getVisibility());

		// Each back goes one stage earlier: export to edit, edit to pick, and from pick the
		// activity finishes.
		studio.onBackPressed();
		idle(Duration.ofSeconds(1));
		assertEquals(View.GONE, view("panel_export").getVisibility());
		assertEquals(View.VISIBLE, view("panel_edit").getVisibility());
		studio.onBackPressed();
		idle(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, view("panel_pick").getVisibility());
		studio.onBackPressed();
		assertTrue(studio.isFinishing());
	}

	@Test
	public void anotherGoesBackToTheStore() throws Exception {
		toFinal();
		view("bt_another").performClick();
		assertTrue(studio.isFinishing());
	}

	@Test
	public void saveWritesTheImageOrSaysItCouldNot() throws Exception {
		toFinal();
		view("bt_save").performClick();
		// A saved image is a chibi*.jpg in the app's files dir, checked by decoding it back to
		// width 597.
		File[] saved = studio.getFilesDir().listFiles((dir, name) -> name.startsWith("chibi") && name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		assertEquals(597, android.graphics.BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
		BillingTest.assertDialogSays("STR_MSG_SAVE_OK");

		// With external storage mounted and a plain file named ChibiMachine in its root, the
		// second save must report STR_MSG_SAVE_ERR.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		new File(android.os.Environment.getExternalStorageDirectory(), "ChibiMachine").createNewFile();
		view("bt_save").performClick();
		BillingTest.assertDialogSays("STR_MSG_SAVE_ERR");
	}

	@Test
	public void eMailSendsThePictureOrSaysItCouldNot() throws Exception {
		toFinal();
		view("bt_email").performClick();
		// The picture to mail is written to mail.jpg in external storage and attached as a file
		// uri.
		File mail = new File(android.os.Environment.getExternalStorageDirectory(), "mail.jpg");
		assertTrue(mail.exists());
		Intent send = shadowOf(studio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(studio.getString(AppSettings.getIDString("STR_MSG_EMAIL_SUBJECT")), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(studio.getString(AppSettings.getIDString("STR_MSG_EMAIL_MESSAGE")), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(mail), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// checkActivities(true) makes Robolectric's startActivity throw ActivityNotFoundException
		// when nothing resolves the intent, which is how the failure toast is reached.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		view("bt_email").performClick();
		assertEquals(studio.getString(AppSettings.getIDString("STR_MSG_EMAIL_FEEDBACK_FAILURE")), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterGetsThePictureOrSaysItCouldNot() throws Exception {
		toFinal();
		view("bt_twitter").performClick();
		Intent tweet = shadowOf(studio).getNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), tweet.getComponent().getClassName());
		File picture = (File) tweet.getSerializableExtra("file");
		// The picture goes over as dataRoot/twitter.jpg in a serializable File extra.
		assertEquals(new File(AppSettings.dataRoot, "twitter.jpg"), picture);
		assertTrue(picture.exists());

		// TwitterActivity sends ACTION_SEND with that file during set-up and finishes.
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, tweet).setup().get();
		Intent send = shadowOf(twitter).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(twitter.isFinishing());

		// With activity checking on, the same set-up can't start the send and shows
		// STR_TWITTER_ERROR.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.buildActivity(TwitterActivity.class, tweet).setup();
		assertEquals(studio.getString(AppSettings.getIDString("STR_TWITTER_ERROR")), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
