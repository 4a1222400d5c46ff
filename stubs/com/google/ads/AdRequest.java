// Stand-in for the ad SDK's request: this project has no ad network; see README.md.
package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

/** What an ad view asks for: the keywords that the ads should be about. */
public class AdRequest {

	/** Why no ad came. */
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	private final Set<String> keywords = new LinkedHashSet<String>();

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}
}
