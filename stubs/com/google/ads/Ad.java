// Stand-in for the ad SDK's Ad type: this project has no ad network; see README.md.
package com.google.ads;

/** Something that shows ads; the listener's callbacks name the ad they are about. */
public interface Ad {
}
