/*
 * Robolectric tests of the 30-picture game's list and of the bonus an ad click gives. The list
 * tests check the drawn texts, thumbnails and scrolling through Start's statics and the rendered
 * content frame. The bonus tests click the banner, then check the list's icon, the save-picture
 * menu item, and the file and gallery entry that saving writes. Colours are compared with near, so
 * small differences from scaling and compression still match.
 */
package jigsaw.engine.lib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ListAndBonusTest extends EngineTestBase {

	/** The texts that the list draws, in order. */
	static List<String> listTexts() {
		// The canvas records each string passed to drawText instead of drawing it; all other
		// drawing goes to the throwaway bitmap.
		List<String> texts = new ArrayList<>();
		Bitmap b = Bitmap.createBitmap(PuzzleView.scrWidth, PuzzleView.scrHeight, Bitmap.Config.ARGB_8888);
		Start.draw(new Canvas(b) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	static boolean near(int a, int b) {
		// Sums the red, green and blue differences and ignores alpha. (100,100,100) and
		// (110,110,110) differ by 30, which counts as a match.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	@Test
	public void rowsShowThumbnailDifficultyProgressAndRating() throws Exception {
		PuzzleLib activity = start(Jigsaw30.class);
		// Thumbnails come from the collector thread, so this polls up to 50 times, 100 ms apart,
		// drawing each time, until the third one exists.
		for (int i = 0; i < 50 && Start.zoom[2] == null; i++) {
			screen();
			Thread.sleep(100);
		}
		Bitmap picture = BitmapFactory.decodeStream(activity.getAssets().open("picture/" + PuzzleLib.picture[0] + ".jpg"));
		int middle = (int) rowY(0);
		// The middle of row 0's thumbnail must be near the middle pixel of its full picture.
		assertTrue(near(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2),
				screen().getPixel(Start.zoomBorder + Start.zoomSize / 2, middle)));

		// Percent 100 makes row 0 show Solved and 42 makes row 1 show 42%; fillPercentage reads
		// the saved values into the list.
		prefs().edit().putInt(PuzzleLib.picture[0] + "Percent", 100).putInt(PuzzleLib.picture[1] + "Percent", 42).commit();
		Start.fillPercentage();
		Start.rate[0] = 4.25f;
		List<String> level = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			int n = PuzzleLib.picture[i];
			// The level text follows the number: above 3000 level 3, above 2000 level 2, else
			// level 1.
			level.add(activity.getString(n > 3000 ? R.string.level3 : n > 2000 ? R.string.level2 : R.string.level1));
		}
		// Row 2 has no progress, so it shows the new mark if flagged, else the unsolved text.
		String third = activity.getString(PuzzleLib.newPicture[2] ? R.string.levelNew : R.string.levelUnsolved);
		assertEquals(Arrays.asList(level.get(0), "Solved", "Rating: 4.25", level.get(1), "42%", level.get(2), third), listTexts());
	}

	@Test
	public void thumbnailAlreadyAtTheRowSizeIsKept() throws Exception {
		PuzzleLib activity = start(Jigsaw30.class);
		// Stops the collector and waits for it, so only the test calls initZoomBmp.
		PuzzleLib.collector.running = false;
		PuzzleLib.collector.join();
		Bitmap sampled = BitmapFactory.decodeStream(activity.getAssets().open("picture/" + PuzzleLib.picture[0] + ".jpg"), null, ZoomCollector.sampleOptions);
		// A row size equal to the sampled bitmap's larger side needs no scaling; the new thumbnail
		// must still be usable, not recycled.
		Start.zoomSize = Math.max(sampled.getWidth(), sampled.getHeight());
		// Clearing thumbnail 0 and marking it needed makes initZoomBmp build it again.
		Start.zoom[0] = null;
		Start.need[0] = true;
		assertTrue(PuzzleLib.collector.initZoomBmp());
		assertFalse(Start.zoom[0].isRecycled());
	}

	@Test
	public void dragScrollsTheListAndStopsAtBothEnds() {
		start(Jigsaw30.class);
		drag(100, 300, 100, 200);
		// A 100-pixel upward drag leaves zoomPosition at -150; the drag back down is held at 0,
		// the top.
		assertEquals(-150, Start.zoomPosition);
		drag(100, 100, 100, 300);
		assertEquals(0, Start.zoomPosition);
		// Twenty long upward drags pass the end and stop where row 29 stands in row 0's place: 29
		// strides of size plus border.
		for (int i = 0; i < 20; i++) drag(100, 400, 100, 60);
		assertEquals(-29 * (Start.zoomSize + Start.zoomBorder), Start.zoomPosition);
	}

	static void assertEachBackgroundItemSetsItsColour(PuzzleLib activity) {
		int[] items = {R.string.menuBG1, R.string.menuBG2, R.string.menuBG3, R.string.menuBG4, R.string.menuBG5};
		int[] backgrounds = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5};
		// Going from the fifth item to the first means each click follows a different item's
		// colour.
		for (int i = 4; i >= 0; i--) {
			assertTrue(clickMenu(activity, items[i]));
			assertEquals(((ColorDrawable) activity.getDrawable(backgrounds[i])).getColor(),
					((ColorDrawable) PuzzleLib.flBG.getBackground()).getColor());
		}
	}

	@Test
	public void backgroundMenuOnTheListAndInTheGame() {
		PuzzleLib activity = start(Jigsaw30.class);
		assertEachBackgroundItemSetsItsColour(activity);
		// The same items must work once a row has opened the game.
		tap(100, rowY(0));
		assertEachBackgroundItemSetsItsColour(activity);
	}

	static boolean bonusIconShown() {
		// A pixel 3 inside the icon's top left corner is compared with the icon's colour.
		return near(0xff6a1b9a, screen().getPixel((int) Start.Bonusx + 3, (int) Start.Bonusy + 3));
	}

	@Test
	public void adClickGivesABonusHour() {
		PuzzleLib activity = start(Jigsaw30.class);
		assertEquals(View.VISIBLE, PuzzleLib.ad.getVisibility());
		assertFalse(bonusIconShown());

		// A banner click hides the banner and starts the bonus, which adds the save-picture item
		// in the game.
		PuzzleLib.ad.performClick();
		assertEquals(View.GONE, PuzzleLib.ad.getVisibility());
		tap(100, rowY(0));
		assertTrue(clickMenu(activity, R.string.menuSavePic));
		// Back is sent with a null event; the key code alone returns to the list, which now shows
		// the icon.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(bonusIconShown());
		// A tap on the icon stays on the list and opens the bonus dialog.
		tap(Start.Bonusx + 5, Start.Bonusy + 5);
		assertEquals(PuzzleView.ST_START, PuzzleView.state);
		assertEquals(activity.getString(R.string.diaBonus), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// A drag that starts on the icon must not scroll the list.
		drag(Start.Bonusx + 5, Start.Bonusy + 5, Start.Bonusx + 5, Start.Bonusy - 55);
		assertEquals(0, Start.zoomPosition);

		// The hour is over: the timer's next check brings the banner back, the icon and the item go.
		prefs().edit().putLong("some", System.currentTimeMillis() - 3600 * 1000 - 1).commit();
		// The stored time is now just over an hour old; 40 seconds of looper time let the timer
		// check it.
		idle(40 * 1000);
		assertEquals(View.VISIBLE, PuzzleLib.ad.getVisibility());
		assertFalse(bonusIconShown());
		tap(100, rowY(0));
		assertFalse(clickMenu(activity, R.string.menuSavePic));
	}

	@Test
	public void savePictureWarnsWritesOnceAndAddsToGallery() throws Exception {
		PuzzleLib activity = start(Jigsaw30.class);
		PuzzleLib.ad.performClick();
		tap(100, rowY(0));
		assertTrue(clickMenu(activity, R.string.menuSavePic));
		// An unsolved picture only gets the warning toast.
		assertEquals(activity.getString(R.string.mesSaveWarning), ShadowToast.getTextOfLatestToast());

		for (int i = 1; i < Game.col * Game.row; i++) Game.doCollection(i, 0);
		// With the storage unmounted, the save reports an error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		clickMenu(activity, R.string.menuSavePic);
		assertEquals(activity.getString(R.string.mesSaveError), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		clickMenu(activity, R.string.menuSavePic);
		assertEquals(activity.getString(R.string.mesSaveOk), ShadowToast.getTextOfLatestToast());
		// The file lies under hamster/, named by the game's prefix and number (for example
		// jigsaw30_1001.jpg), and holds the asset's bytes unchanged.
		File saved = new File(Environment.getExternalStorageDirectory(), "hamster/" + PuzzleLib.name + Game.nPic + ".jpg");
		try (InputStream asset = activity.getAssets().open("picture/" + Game.nPic + ".jpg")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(saved.toPath()));
		}
		List<ShadowContentResolver.InsertStatement> gallery = Shadows.shadowOf(activity.getContentResolver()).getInsertStatements();
		// The first insert goes to the external images table, with the file path as its display
		// name.
		assertEquals(Images.Media.EXTERNAL_CONTENT_URI, gallery.get(0).getUri());
		assertEquals(saved.toString(), gallery.get(0).getContentValues().get(Images.Media.DISPLAY_NAME));

		clickMenu(activity, R.string.menuSavePic);
		// A second save of the same picture gets the second error text, so the picture is written
		// only once.
		assertEquals(activity.getString(R.string.mesSaveError2), ShadowToast.getTextOfLatestToast());
	}
}
