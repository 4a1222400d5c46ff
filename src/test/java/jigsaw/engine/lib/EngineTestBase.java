package jigsaw.engine.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts a game activity from the list, as a user would. The engine keeps its state in statics,
 * which live on between tests, so each start clears what the tests rely on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

	ActivityController<? extends Activity> controller;

	<T extends PuzzleLib> T start(Class<T> game) {
		PuzzleView.state = PuzzleView.ST_START;
		PuzzleLib.isAdBonus = false;
		PuzzleLib.debugMode = false;
		PuzzleView.scrWidth = 1;
		controller = Robolectric.buildActivity(game).create();
		// The game's onCreate has filled picture, which the list's arrays are sized from.
		Start.zoomPosition = 0;
		Arrays.fill(Start.rate, 0);
		// Runs the launch callbacks up to resumed with no pause between them, which
		// startResumesTheActivityWithoutPausingIt checks.
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		return game.cast(controller.get());
	}

	@After
	public void pauseActivity() {
		// controller is null when the test never called start.
		if (controller != null) controller.pause().stop().destroy();
	}

	static void idle(long ms) {
		// Moves the looper's clock on by ms and runs the tasks due by then.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		PuzzleLib.view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Down at the first point, moves to the second, held past the 200 ms tap time, then up. */
	static void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		// Idling moves the clock, so the up comes 300 ms after the down and is not taken as a tap.
		idle(300);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	/** The middle of list row n, with the list not scrolled. */
	static float rowY(int n) {
		return Start.zoomInitPosition + n * (Start.zoomSize + Start.zoomBorder) + Start.zoomSize / 2f;
	}

	/** Opens the options menu and taps the item with this title, in a submenu too; false if absent. */
	static boolean clickMenu(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		RoboMenuItem item = findItem(menu, activity.getString(title));
		if (item != null) item.click();
		return item != null;
	}

	private static RoboMenuItem findItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) return (RoboMenuItem) item;
			RoboMenuItem inSub = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
			if (inSub != null) return inSub;
		}
		return null;
	}

	static SharedPreferences prefs() {
		// The activity's own preferences in private mode, where the game keeps its saves.
		return PuzzleLib.app.getPreferences(0);
	}

	/** A value of piece i of the open game, as the game saves it ("X", "Y", "Rotate", "Collection"). */
	static float piece(int i, String value) {
		// Saves the open game first, so the read sees where the pieces are now.
		Game.saveField();
		// The key is picture number, "_fishka", index and value, e.g. 1001_fishka3X for piece 3 of
		// picture 1001.
		Object v = prefs().getAll().get(Game.nPic + "_fishka" + i + value);
		// Throws if nothing is saved under the key.
		return ((Number) v).floatValue();
	}

	/** The screen point of the middle of piece i's cell, unturned. */
	static float[] onScreen(int i) {
		// X and Y are the cell's top left in game units; half a cell on, scaled, is the middle in
		// screen pixels.
		return new float[] {Game.scaleX(piece(i, "X") + Game.fishkaDX / 2), Game.scaleY(piece(i, "Y") + Game.fishkaDY / 2)};
	}

	/** What the content frame shows: background, puzzle view and banner. */
	static Bitmap screen() {
		Bitmap b = Bitmap.createBitmap(PuzzleLib.flBG.getWidth(), PuzzleLib.flBG.getHeight(), Bitmap.Config.ARGB_8888);
		PuzzleLib.flBG.draw(new Canvas(b));
		return b;
	}
}
