// A small replacement for the youth banner 1.x library (com.youth.banner), which no registry here
// serves. Written from what this app calls.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loader whose pages are plain ImageViews cropped to fill the banner; subclasses only load the
 * image, e.g. with Glide.
 */
public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {

    @Override
    public ImageView createImageView(Context context, Object path) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}
