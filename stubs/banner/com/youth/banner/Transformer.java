// A small replacement for the youth banner 1.x library (com.youth.banner), which no registry here
// serves. Written from what this app calls.
package com.youth.banner;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer classes for Banner.setBannerAnimation. Only Default exists: plain sliding.
 */
public class Transformer {
    /**
     * The library has many more transformers.
     */
    public static final Class<? extends ViewPager.PageTransformer> Default = DefaultTransformer.class;

    /**
     * Leaves the pages as the pager places them.
     */
    public static class DefaultTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
        }
    }
}
