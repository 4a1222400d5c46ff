// Stand-in for the ad SDK's sizes: this project has no ad network; see README.md.
package com.google.ads;

/** A banner's height in density-independent pixels; it takes the width it is given. */
public class AdSize {

	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
