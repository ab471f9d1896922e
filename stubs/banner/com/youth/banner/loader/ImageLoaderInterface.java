// A small replacement for the youth banner 1.x library (com.youth.banner), which no registry here
// serves. Written from what this app calls.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

/**
 * Builds the view of one banner page and shows one image path in it.
 */
public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context, Object path);
}
