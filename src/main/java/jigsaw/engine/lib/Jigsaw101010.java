package jigsaw.engine.lib;

import android.os.Bundle;

/** Start activity of the game with three groups of 10 pictures: easy, medium and hard. */
public class Jigsaw101010 extends PuzzleLib101010 {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		picture = new int[] {
			1001, 1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
			2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010,
			3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009, 3010};
		// Groups in rising order, so each group's newest are flagged against its own highest number.
		newPics = new int[] {2, 2, 2};
		name = "jigsaw101010_";
		server = "jigsaw-rating";
		id = 101010;
		// Every field is set before super.onCreate, which shuffles picture within each group and
		// flags the newest.
		super.onCreate(savedInstanceState);
	}
}
