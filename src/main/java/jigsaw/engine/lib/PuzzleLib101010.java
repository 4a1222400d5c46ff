/*
 * Activity variant that splits the 30 picture slots into three groups of ten and shuffles each
 * group only within itself. It then marks, in each group, the pictures whose ids lie within
 * newPics[g] of the highest id seen so far. All of this happens before the base onCreate builds
 * the screen.
 */
package jigsaw.engine.lib;

import android.os.Bundle;

public class PuzzleLib101010 extends PuzzleLib {

	public static int[] groupSizes;
	/**
	 * Number of new pictures per group, read as newPics[0..2]; it must be set before onCreate
	 * runs.
	 */
	public static int[] newPics; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	groupSizes = new int[] {10, 10, 10};
    	
		for (int i = 0; i < 30; i++) {
			int ind1 = rnd(groupSizes[0]); 
			int ind2 = rnd(groupSizes[0]);

			if (ind1 != ind2) {
				int buff = picture[ind1];
				picture[ind1] = picture[ind2];
				picture[ind2] = buff;
			}
		}

		for (int i = 0; i < 30; i++) {
			// Offset by groupSizes[0] so the second group only swaps with itself.
			int ind1 = rnd(groupSizes[1]) + groupSizes[0]; 
			int ind2 = rnd(groupSizes[1]) + groupSizes[0];

			if (ind1 != ind2) {
				int buff = picture[ind1];
				picture[ind1] = picture[ind2];
				picture[ind2] = buff;
			}
		}

		for (int i = 0; i < 30; i++) {
			// The third group starts at slot 20, after the two groups of ten.
			int ind1 = rnd(groupSizes[2]) + groupSizes[0] + groupSizes[1]; 
			int ind2 = rnd(groupSizes[2]) + groupSizes[0] + groupSizes[1];

			if (ind1 != ind2) {
				int buff = picture[ind1];
				picture[ind1] = picture[ind2];
				picture[ind2] = buff;
			}
		}
		
		// maxnum is not reset between groups, so each group is compared against the highest id in
		// it and all earlier groups. For example, ids 1..10 with newPics[0] = 2 mark 9 and 10.
		int maxnum = 0;

		for (int i = 0; i < groupSizes[0]; i++) if (picture[i] > maxnum) maxnum = picture[i];
		for (int i = 0; i < groupSizes[0]; i++) {
			if (picture[i] > maxnum - newPics[0]) newPicture[i] = true;
			else newPicture[i] = false;
		}

		int offset = groupSizes[0];
		

		for (int i = 0; i < groupSizes[1]; i++) if (picture[i + offset] > maxnum) maxnum = picture[i + offset];
		for (int i = 0; i < groupSizes[1]; i++) {
			if (picture[i + offset] > maxnum - newPics[1]) newPicture[i + offset] = true;
			else newPicture[i + offset] = false;
		}
		
		offset = groupSizes[0] + groupSizes[1];
		
		for (int i = 0; i < groupSizes[2]; i++) if (picture[i + offset] > maxnum) maxnum = picture[i + offset];
		for (int i = 0; i < groupSizes[2]; i++) {
			if (picture[i + offset] > maxnum - newPics[2]) newPicture[i + offset] = true;
			else newPicture[i + offset] = false;
		}
		
    	super.onCreate(savedInstanceState);
        
    }
}
