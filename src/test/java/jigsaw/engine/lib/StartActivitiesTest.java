/*
 * Robolectric tests of what the start activities set up before any play, and of the piece
 * outline's geometry. The start tests check how each game shuffles and flags its numbers, the
 * full-screen window and view tree, the lifecycle that start goes through, and the redraw after
 * turning to landscape. The outline tests build Regions from PieceShape paths and compare them
 * with the cell.
 */
package jigsaw.engine.lib;

import static org.junit.Assert.*;

import android.app.Application.ActivityLifecycleCallbacks;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartActivitiesTest extends EngineTestBase {

	/**
	 * Both start activities list these numbers in this order; a shuffle must keep the same set.
	 */
	static final int[] NUMBERS = {
		1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
		2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010,
		3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009, 3010};

	static void assertSortedRange(int from, int to) {
		// Sorting a copy of the slice shows that picture holds exactly NUMBERS' slice there, in
		// any order.
		int[] part = Arrays.copyOfRange(PuzzleLib.picture, from, to);
		Arrays.sort(part);
		assertArrayEquals(Arrays.copyOfRange(NUMBERS, from, to), part);
	}

	/** Full screen, the PuzzleView in a FrameLayout with the banner over it, and the list drawn. */
	static void assertListShown(PuzzleLib activity) {
		assertNotEquals(0, activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ViewGroup content = activity.findViewById(android.R.id.content);
		FrameLayout frame = (FrameLayout) content.getChildAt(0);
		assertSame(PuzzleLib.view, frame.getChildAt(0));
		assertTrue(frame.getChildAt(1) instanceof AdView);
		assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
		// A height above 10 shows that the view has measured the screen.
		assertTrue(PuzzleView.scrHeight > 10);
		// The row's frame (the picplace nine-patch) is drawn at the list's left edge.
		assertEquals(0xffb0b0b0, screen().getPixel(Start.zoomBorder - 2, (int) rowY(0)));
	}

	@Test
	public void thirtyPictureGameShufflesAllAndFlagsNewest() {
		PuzzleLib activity = start(Jigsaw30.class);
		assertSortedRange(0, 30);
		// Any order but the listed one shows a shuffle.
		assertFalse(Arrays.equals(NUMBERS, PuzzleLib.picture));
		// The flags follow the numbers, not the positions: 3006 to 3010 are new wherever they
		// land.
		for (int i = 0; i < 30; i++) assertEquals(PuzzleLib.picture[i] > 3005, PuzzleLib.newPicture[i]);
		assertListShown(activity);
	}

	@Test
	public void threeGroupGameShufflesEachGroupWithinItself() {
		PuzzleLib activity = start(Jigsaw101010.class);
		assertSortedRange(0, 10);
		assertSortedRange(10, 20);
		assertSortedRange(20, 30);
		assertFalse(Arrays.equals(NUMBERS, PuzzleLib.picture));
		// Two per group flags x009 and x010 in each group, so a number's remainder by 1000 must be
		// above 8.
		for (int i = 0; i < 30; i++) assertEquals(PuzzleLib.picture[i] % 1000 > 8, PuzzleLib.newPicture[i]);
		assertListShown(activity);
	}

	@Test
	public void startResumesTheActivityWithoutPausingIt() {
		List<String> calls = new ArrayList<>();
		// A dynamic proxy of the lifecycle callbacks records the name of every callback it
		// receives.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class}, (proxy, method, args) -> calls.add(method.getName())));
		start(Jigsaw30.class);
		// Start must reach resumed without passing through a pause.
		assertTrue(calls.contains("onActivityResumed"));
		assertFalse(calls.contains("onActivityPaused"));
	}

	@Test
	public void turnedScreenIsDrawnWhole() {
		start(Jigsaw30.class);
		screen();
		// Landscape qualifiers plus recreate run onCreate again with the wider screen.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		assertTrue(PuzzleView.scrWidth > PuzzleView.scrHeight);
		// The row's frame reaches the right edge of the wider screen.
		assertEquals(0xffb0b0b0, screen().getPixel(PuzzleView.scrWidth - Start.zoomBorder + 1, (int) rowY(0)));
	}

	@Test
	public void pieceEdgeIsTabNotchOrStraight() {
		// The cell side is 60 and the outline starts at x0 = 10, so the top edge lies at y 10 with
		// its middle at x 40.
		float d = 60, x0 = d / 6, mid = x0 + d / 2;
		Region clip = new Region(0, 0, 80, 80);
		// The top edge is a tab, a notch or straight, and the other three edges are straight.
		for (int p : new int[] {1, -1, 0}) {
			Path path = PieceShape.generatePath(d, d, p, 0, 0, 0);
			Region piece = new Region();
			piece.setPath(path, clip);
			// A point 3 above the edge is inside only for a tab; a point 3 below is outside only
			// for a notch.
			assertEquals("tab " + p, p == 1, piece.contains((int) mid, (int) (x0 - 3)));
			assertEquals("notch " + p, p != -1, piece.contains((int) mid, (int) (x0 + 3)));
			RectF bounds = new RectF();
			path.computeBounds(bounds, true);
			// A tab reaches d/6 = 10 up, to y 0; otherwise the top stays at 10.
			assertEquals(p == 1 ? 0 : x0, bounds.top, 0.01f);
			// The other, straight edges stay on the cell.
			assertTrue(piece.contains((int) (x0 + 1), (int) (x0 + d - 1)));
			// Just left of the left edge must be outside.
			assertFalse(piece.contains((int) (x0 - 1), (int) mid));
		}
	}

	@Test
	public void tabFitsTheNeighboursNotchExactly() {
		float d = 60, x0 = d / 6;
		Region clip = new Region(0, 0, 100, 160);
		Region upper = new Region(), lower = new Region();
		// The upper piece has a bottom tab; the lower piece has a top notch and is moved down one
		// cell.
		upper.setPath(PieceShape.generatePath(d, d, 0, 0, 1, 0), clip);
		Path lowerPath = PieceShape.generatePath(d, d, -1, 0, 0, 0);
		lowerPath.offset(0, d);
		lower.setPath(lowerPath, clip);
		Region both = new Region(upper);
		// op returns whether the result is non-empty, so false means the two pieces do not
		// overlap.
		assertFalse(both.op(lower, Region.Op.INTERSECT));
		assertTrue(upper.op(lower, Region.Op.UNION));
		// The union must be exactly two stacked cells, 10 to 70 across and 10 to 130 down, with no
		// gap.
		assertEquals(new Rect((int) x0, (int) x0, (int) (x0 + d), (int) (x0 + 2 * d)), upper.getBounds());
		assertTrue(upper.isRect());
	}
}
