// A small replacement for the youth banner 1.x library (com.youth.banner), which no registry here
// serves. Written from what this app calls.
package com.youth.banner.listener;

/**
 * Told when a banner page is tapped.
 */
public interface OnBannerListener {
    /**
     * position is the 0-based index of the tapped image in the list given to the banner.
     */
    void OnBannerClick(int position);
}
