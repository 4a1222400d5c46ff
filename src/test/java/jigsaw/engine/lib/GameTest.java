/*
 * Robolectric tests of the 30-picture game's puzzle screen, driven by touches on the view, Back
 * presses and menu taps. Each test starts the activity through the base class and opens a list
 * row. It then checks the statics of Game and PuzzleView, or the piece values that Game.saveField
 * writes to the preferences. Where a test needs groups it builds them directly with
 * Game.doCollection rather than by dragging.
 */
package jigsaw.engine.lib;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class GameTest extends EngineTestBase {

	/**
	 * Set by each test through start or openFirstPicture; back sends its keys to it.
	 */
	PuzzleLib activity;

	/** Starts the 30-picture game and taps the first row of the list. */
	void openFirstPicture(boolean piecesInGrid) {
		activity = start(Jigsaw30.class);
		// Must be set between start, which clears it, and the tap that cuts the picture; true puts
		// the pieces in grid order, which the geometry tests rely on.
		PuzzleLib.debugMode = piecesInGrid;
		// rowY assumes the list is not scrolled, which start ensures by zeroing the scroll
		// position.
		tap(100, rowY(0));
		assertEquals(PuzzleView.ST_GAME, PuzzleView.state);
	}

	/**
	 * Requires the activity to report the key as handled; from the game it returns to the list,
	 * and from the list it finishes.
	 */
	void back() {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void tapOnRowOpensItsPictureCutIntoPieces() throws Exception {
		activity = start(Jigsaw30.class);
		// A press moved 30 pixels and held past the tap time is a scroll, so the list must stay.
		drag(100, rowY(1), 100, rowY(1) + 30);
		assertEquals(PuzzleView.ST_START, PuzzleView.state);
		// A quick down and up on row 1 opens picture[1], the second number of the shuffled list.
		tap(100, rowY(1));
		assertEquals(PuzzleView.ST_GAME, PuzzleView.state);
		assertEquals(PuzzleLib.picture[1], Game.nPic);

		// The counts are those for the picture's own size; the pieces are square.
		int col = Game.col, row = Game.row;
		// inJustDecodeBounds reads only the size. calcRowCol then overwrites Game.col and
		// Game.row, which must equal the values the game used.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(activity.getAssets().open("picture/" + Game.nPic + ".jpg"), null, size);
		Game.calcRowCol(size.outWidth, size.outHeight);
		assertEquals(Game.col, col);
		assertEquals(Game.row, row);
		assertEquals(Game.fishkaDX, Game.fishkaDY, 0);

		// Every piece starts ungrouped, with a quarter-turn count of 0 to 3; more than one
		// distinct count shows that the turns differ.
		Set<Float> turns = new HashSet<>();
		for (int i = 0; i < col * row; i++) {
			turns.add(piece(i, "Rotate"));
			assertEquals(0f, piece(i, "Collection"), 0);
		}
		assertTrue(turns.size() > 1);
		for (float t : turns) assertTrue(t >= 0 && t <= 3);
		// Every piece lies on the screen after the zoom to show all.
		for (int i = 0; i < col * row; i++) {
			// The middle of each cell, mapped through the current zoom and window, must fall
			// strictly inside the screen.
			float[] p = onScreen(i);
			assertTrue(p[0] > 0 && p[0] < PuzzleView.scrWidth && p[1] > 0 && p[1] < PuzzleView.scrHeight);
		}
	}

	@Test
	public void piecesAreCutByTheirOutline() {
		openFirstPicture(true);
		// The piece in the grid's fourth row and second column, below the banner: its cell shows the picture, the corner of
		// its bitmap outside the outline, in the gap between the pieces, shows the background.
		int bg = screen().getPixel(2, PuzzleView.scrHeight - 2);
		// d is one piece side in screen pixels.
		float d = Game.fishkaDX * Game.zoom;
		// World points 1.1 and 3.3 piece sides in: a twentieth of a piece up-left of them must be
		// gap, and half a piece down-right must be picture.
		int x = (int) Game.scaleX(1.1f * Game.fishkaDX), y = (int) Game.scaleY(3.3f * Game.fishkaDX);
		assertEquals(bg, screen().getPixel(x - (int) (d / 20), y - (int) (d / 20)));
		assertNotEquals(bg, screen().getPixel(x + (int) (d / 2), y + (int) (d / 2)));
	}

	@Test
	public void dragSnapsJoinsAndMovesAndTurnsTheGroup() {
		openFirstPicture(true);
		// The first piece of the last row: with 5 columns and 4 rows, 5 * 3 = 15.
		int bottomLeft = Game.col * (Game.row - 1);
		float[] p = onScreen(bottomLeft);
		// In grid mode a lone piece starts unturned, so one tap gives Rotate 1.
		tap(p[0], p[1]);
		assertEquals(1f, piece(bottomLeft, "Rotate"), 0);

		// Piece 1 lies a tenth of a piece right of its place beside piece 0.
		float dx = Game.fishkaDX;
		p = onScreen(1);
		// The drag covers that tenth in screen pixels (world times zoom). It must snap piece 1
		// exactly one side right of piece 0, on its row, in a shared non-zero group, without
		// turning it.
		drag(p[0], p[1], p[0] - dx / 10 * Game.zoom, p[1]);
		assertEquals(dx, piece(1, "X") - piece(0, "X"), 0.01);
		assertEquals(piece(0, "Y"), piece(1, "Y"), 0.01);
		assertNotEquals(0f, piece(0, "Collection"), 0);
		assertEquals(piece(0, "Collection"), piece(1, "Collection"), 0);
		assertEquals(0f, piece(1, "Rotate"), 0);

		p = onScreen(0);
		float x0 = piece(0, "X");
		// 40 screen pixels are 40 / zoom world units; piece 1 keeps its offset, so the group moves
		// as one.
		drag(p[0], p[1], p[0] + 40, p[1] + 40);
		assertEquals(x0 + 40 / Game.zoom, piece(0, "X"), 0.5);
		assertEquals(dx, piece(1, "X") - piece(0, "X"), 0.01);

		p = onScreen(0);
		// A tap on a grouped piece turns the whole group: both reach Rotate 1, and the pair now
		// stands in one column with piece 1 one side below.
		tap(p[0], p[1]);
		assertEquals(1f, piece(0, "Rotate"), 0);
		assertEquals(1f, piece(1, "Rotate"), 0);
		assertEquals(piece(0, "X"), piece(1, "X"), 0.01);
		assertEquals(dx, piece(1, "Y") - piece(0, "Y"), 0.01);
	}

	@Test
	public void emptySpacePansAndButtonsZoomAboutTheCentre() {
		openFirstPicture(true);
		// The zoom buttons are stacked ZBSize apart from ZBy: plus, one-to-one, minus. bx and
		// these values are their centres.
		float bx = Game.ZBx + Game.ZBSize / 2, plus = Game.ZBy + Game.ZBSize / 2;
		float one = plus + Game.ZBSize, minus = one + Game.ZBSize;
		float cx = PuzzleView.scrWidth / 2f, cy = PuzzleView.scrHeight / 2f;
		// The world point under the screen centre, which every zoom step must keep in place.
		float wx = Game.unscaleX(cx), wy = Game.unscaleY(cy);

		// One-to-one gives zoom 1 and one plus gives 1.1. The zoom is held within 0.1 to 2, so 20
		// more pluses stop at 2 and 40 minuses stop at 0.1.
		tap(bx, one);
		assertEquals(1f, Game.zoom, 0);
		tap(bx, plus);
		assertEquals(1.1f, Game.zoom, 1e-4);
		for (int i = 0; i < 20; i++) tap(bx, plus);
		assertEquals(2f, Game.zoom, 0);
		for (int i = 0; i < 40; i++) tap(bx, minus);
		assertEquals(0.1f, Game.zoom, 0);
		assertEquals(wx, Game.unscaleX(cx), 0.5);
		assertEquals(wy, Game.unscaleY(cy), 0.5);

		// At a tenth, the pieces take a small middle part: the top left corner is empty space.
		float windowX = Game.windowX, windowY = Game.windowY;
		// The window shifts against the finger by distance / zoom. At zoom 0.1, +20 and +40 pixels
		// give -200 and -400 world units.
		drag(10, 60, 30, 100);
		assertEquals(windowX - 20 / Game.zoom, Game.windowX, 0.5);
		assertEquals(windowY - 40 / Game.zoom, Game.windowY, 0.5);
	}

	@Test
	public void backSavesAndTheListShowsPercentAndReopeningRestores() {
		openFirstPicture(false);
		// Joining piece 1 to 0 lifts the progress above zero, so back has something to save.
		Game.doCollection(1, 0);
		back();
		assertEquals(PuzzleView.ST_START, PuzzleView.state);
		// The saved percent lies strictly between 0 and 100, and the list's first row holds the
		// same value.
		int perc = prefs().getInt(Game.nPic + "Percent", -1);
		assertTrue(perc > 0 && perc < 100);
		assertEquals(perc, Start.perc[0]);
		// Copied because the preferences map is compared again after reopening.
		Map<String, ?> saved = new HashMap<>(prefs().getAll());

		// Reopening and saving again must write the same keys and values, so the game was restored
		// exactly as saved.
		tap(100, rowY(0));
		Game.saveField();
		assertEquals(saved, prefs().getAll());

		// Pausing in the game saves it too.
		Game.doCollection(2, 0);
		// Pause alone must save: piece 2 is now in piece 0's group and the percent has risen.
		controller.pause();
		assertEquals(0f, piece(2, "Collection") - piece(0, "Collection"), 0);
		assertTrue(prefs().getInt(Game.nPic + "Percent", -1) > perc);
		// Resumed again so that the closing pause in pauseActivity follows a resume.
		controller.resume();
	}

	@Test
	public void restartCutsAnewWithNoGroupsAndResetsTheRating() {
		openFirstPicture(false);
		Game.doCollection(1, 0);
		// A rating set in memory must survive back and reopening, so it is saved and restored with
		// the game.
		Game.rate = 4;
		back();
		tap(100, rowY(0));
		assertEquals(4, Game.rate);
		Map<String, ?> saved = new HashMap<>(prefs().getAll());

		// After Restart, the saved and in-memory rating are 0 and the percent is 0. The new cut
		// differs from the saved pieces.
		assertTrue(clickMenu(activity, R.string.menuRestart));
		assertEquals(0, prefs().getInt(Game.nPic + "Rate", -1));
		assertEquals(0, Game.rate);
		Game.saveField();
		assertEquals(0, prefs().getInt(Game.nPic + "Percent", -1));
		assertNotEquals(saved, prefs().getAll());
	}

	@Test
	public void backOnTheListFinishes() {
		openFirstPicture(false);
		back();
		// The first Back only leaves the game; the second finishes the activity.
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rowAndColumnCountsFollowDifficultyAndShape() {
		// Numbers above 2000 and above 3000 raise the level, as 2000 and 3000 still at the lower
		// level show. For example, 1500 at 400x300 gives 5 by 4, 2500 gives 8 by 6 and 3001 gives
		// 12 by 9. A portrait picture swaps the counts, and a square one gets equal counts.
		int[][] cases = {
			// number, width, height, col, row
			{1500, 400, 300, 5, 4}, {2000, 300, 400, 4, 5}, {1001, 320, 320, 5, 5},
			{2500, 400, 300, 8, 6}, {3000, 300, 400, 6, 8},
			{3001, 400, 300, 12, 9}, {3500, 300, 400, 9, 12}, {3010, 320, 320, 9, 9}};
		for (int[] c : cases) {
			Game.nPic = c[0];
			Game.calcRowCol(c[1], c[2]);
			assertEquals("col of " + c[0], c[3], Game.col);
			assertEquals("row of " + c[0], c[4], Game.row);
		}
	}

	@Test
	public void progressPercentAndJoiningGroups() {
		openFirstPicture(false);
		int nf = Game.col * Game.row;
		Game.saveField();
		// Before any join, the saved percent is 0.
		assertEquals(0, prefs().getInt(Game.nPic + "Percent", -1));

		// Two groups of two join into one group of four.
		Game.doCollection(1, 0);
		// 1 joins 0 and 3 joins 2, giving two groups with different ids. Joining 2 to 1 then
		// merges them into one.
		Game.doCollection(3, 2);
		assertNotEquals(piece(0, "Collection"), piece(2, "Collection"), 0);
		Game.doCollection(2, 1);
		for (int i = 1; i < 4; i++) assertEquals(piece(0, "Collection"), piece(i, "Collection"), 0);
		assertEquals(0f, piece(4, "Collection"), 0);
		// Four pieces in one group leave nf - 3 separate parts. With nf 20: 100 - 17 * 100 / 20 =
		// 100 - 85 = 15, by integer division.
		assertEquals(100 - (nf - 3) * 100 / nf, prefs().getInt(Game.nPic + "Percent", -1));
		assertFalse(Game.isCollected());

		// Joining every remaining piece to 0 leaves one group, which makes isCollected true and
		// the saved percent 100.
		for (int i = 4; i < nf; i++) Game.doCollection(i, 0);
		assertTrue(Game.isCollected());
		Game.saveField();
		assertEquals(100, prefs().getInt(Game.nPic + "Percent", -1));
	}
}
