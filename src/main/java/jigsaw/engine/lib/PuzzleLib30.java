/*
 * Activity variant that mixes all 30 picture slots with 100 random swaps, then flags as new each
 * picture whose id exceeds the highest id minus newPics, before it runs the base onCreate.
 */
package jigsaw.engine.lib;

import android.os.Bundle;

public class PuzzleLib30 extends PuzzleLib {

	public static int newPics; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
		for (int i = 0; i < 100; i++) {
			int ind1 = rnd(30); 
			int ind2 = rnd(30);

			if (ind1 != ind2) {
				int buff = picture[ind1];
				picture[ind1] = picture[ind2];
				picture[ind2] = buff;
			}
		}
		
		int maxnum = 0;

		for (int i = 0; i < 30; i++) if (picture[i] > maxnum) maxnum = picture[i];
		for (int i = 0; i < 30; i++) {
			// With ids 1..30 and newPics = 5, ids 26 to 30 are flagged.
			if (picture[i] > maxnum - newPics) newPicture[i] = true;
			else newPicture[i] = false;
		}
		
    	super.onCreate(savedInstanceState);
        
    }
}
