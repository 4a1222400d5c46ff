package jigsaw.engine.lib;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import rating.RateServer;

/** Rating through the rating server's stand-in, which the JVM's HTTP proxy settings point at. */
public class RatingTest extends EngineTestBase {

	RateServer server;
	PuzzleLib activity;

	@Before
	public void startServer() throws Exception {
		// Listens on the JVM's proxy port, so the game's HTTP requests reach it; throws if
		// http.proxyPort is unset.
		server = new RateServer(Integer.parseInt(System.getProperty("http.proxyPort")));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for the rating tasks sent so far: they run one after another. */
	static void awaitRatingTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in the order sent, so this one ends after all earlier
		// ones.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static String latestDialogTitle() {
		return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	boolean rateButtonShown() {
		int pixel = screen().getPixel((int) Game.rateX + 3, (int) Game.rateY + 3);
		return ListAndBonusTest.near(0xfff9a825, pixel);
	}

	/** Opens the list's first picture and joins all its pieces. */
	void solveFirstPicture() {
		activity = start(Jigsaw30.class);
		tap(100, rowY(0));
		for (int i = 1; i < Game.col * Game.row; i++) Game.doCollection(i, 0);
	}

	/** The rating dialog's choice, as a tap on it. */
	void choose(int choice) {
		activity.showDialog(PuzzleLib.DIA_RATE);
		Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
	}

	@Test
	public void solvedPuzzleIsRatedAndTheListShowsTheNewAverage() throws Exception {
		solveFirstPicture();
		Statistic.registerRate(Game.nPic, 5);
		awaitRatingTasks();
		// One rating of 5 gives an average of 5.
		assertEquals(5f, Start.rate[0], 0);

		assertTrue(rateButtonShown());
		tap(Game.rateX + 5, Game.rateY + 5);
		assertEquals(activity.getString(R.string.diaRate), latestDialogTitle());
		// Item 1 is a rating of 4: (5 + 4) / 2 = 4.5.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		awaitRatingTasks();
		assertEquals(4.5f, Start.rate[0], 0);
		assertFalse(rateButtonShown());
	}

	@Test
	public void resumeAtTheListFetchesRatingsAndAnErrorLeavesThem() throws Exception {
		activity = start(Jigsaw30.class);
		Start.rate[0] = 2.5f;
		// The puzzle has no rating yet: its error answer leaves the list's ratings as they are.
		controller.pause().resume();
		awaitRatingTasks();
		assertEquals(2.5f, Start.rate[0], 0);

		// Each rating is sent before the next, since the task reads the values when it runs.
		int[][] ratings = {{1, 3}, {2, 5}, {2, 4}};
		for (int[] r : ratings) {
			Statistic.registerRate(PuzzleLib.picture[r[0]], r[1]);
			awaitRatingTasks();
		}
		// Zeroed so only the fetch can bring them back.
		Start.rate[1] = Start.rate[2] = 0;
		controller.pause().resume();
		awaitRatingTasks();
		assertEquals(0f, Start.rate[0], 0);
		assertEquals(3f, Start.rate[1], 0);
		// Row 1 had only the 3; row 2 averages 5 and 4.
		assertEquals(4.5f, Start.rate[2], 0);
	}

	@Test
	public void topChoiceShowsTheHintOnceWithTwoSolvedAndNoAdClick() throws Exception {
		solveFirstPicture();
		String hint = activity.getString(R.string.diaHint);
		prefs().edit().putInt(PuzzleLib.picture[1] + "Percent", 100).commit();
		Start.fillPercentage();
		// Choice 1 and adclicker true never show the hint; after it shows once, it does not show
		// again.
		choose(0);
		assertNotEquals(hint, latestDialogTitle());

		prefs().edit().putInt(PuzzleLib.picture[2] + "Percent", 100).putBoolean("adclicker", true).commit();
		Start.fillPercentage();
		choose(0);
		assertNotEquals(hint, latestDialogTitle());

		prefs().edit().putBoolean("adclicker", false).commit();
		choose(1);
		assertNotEquals(hint, latestDialogTitle());
		choose(0);
		assertEquals(hint, latestDialogTitle());
		choose(0);
		assertNotEquals(hint, latestDialogTitle());
		// Lets the tasks these choices sent end before @After stops the server.
		awaitRatingTasks();
	}
}
