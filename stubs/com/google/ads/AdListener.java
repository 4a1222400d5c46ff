// Stand-in for the ad SDK's listener: this project has no ad network; see README.md.
package com.google.ads;

/** The five things an ad view tells its listener. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
