// Stand-in for the ad SDK's request: this project has no ad network; see README.md.
package com.google.ads;

/** What an ad view asks for. With no ad network here, its keywords choose nothing. */
public class AdRequest {

	/** Why no ad came. */
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	public AdRequest addKeyword(String keyword) {
		return this;
	}
}
