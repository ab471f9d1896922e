// A small replacement for the youth banner 1.x library (com.youth.banner), which no registry here
// serves. Written from what this app calls.
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Image carousel: a ViewPager with one page per image, shown through the image loader, and an
 * "n/N" number indicator. start() shows the images and, with auto play on, turns to the next page
 * every delay time until releaseBanner(). The setters return the banner for chaining.
 */
public class Banner extends FrameLayout {
    /**
     * Style 2 is the number indicator; any other style shows no indicator.
     */
    private static final int NUM_INDICATOR = 2;

    private final List<Object> imageUrls = new ArrayList<Object>();
    private ImageLoaderInterface imageLoader;
    private OnBannerListener listener;
    /**
     * Defaults to the number indicator, where youth banner 1.x defaults to its circle indicator.
     */
    private int bannerStyle = NUM_INDICATOR;
    private int delayTime = 2000;
    private boolean autoPlay = true;

    private final BannerPager viewPager;
    private final TextView indicator;
    private final BannerAdapter adapter = new BannerAdapter();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Turns one page and posts itself again; the last page is followed by the first.
     */
    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            int count = imageUrls.size();
            if (count > 1) {
                int next = (viewPager.getCurrentItem() + 1) % count;
                // Jumps back to page 0 without animation, where the library scrolls on through an
                // extra wrap-around page.
                viewPager.setCurrentItem(next, next != 0);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new BannerPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicator = new TextView(context);
        indicator.setTextColor(Color.WHITE);
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        indicator.setBackgroundColor(0x66000000);
        int pad = dp(8);
        indicator.setPadding(pad, dp(2), pad, dp(2));
        indicator.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.setMargins(pad, pad, pad, pad);
        addView(indicator, lp);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    /**
     * 5 puts the indicator at the bottom left, 6 at the bottom centre and 7 at the bottom right.
     */
    public Banner setIndicatorGravity(int type) {
        int horizontal = type == 5 ? Gravity.LEFT : type == 7 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | horizontal;
        indicator.setLayoutParams(lp);
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /**
     * Adds the images after any already given; they are shown from start().
     */
    public Banner setImages(List<?> imageUrls) {
        // This appends, where the library's setImages replaces the list.
        this.imageUrls.addAll(imageUrls);
        return this;
    }

    /**
     * Creates one instance of the transformer class for the pager; a class that cannot be
     * created leaves the pages untransformed.
     */
    public Banner setBannerAnimation(Class<? extends ViewPager.PageTransformer> transformer) {
        try {
            viewPager.setPageTransformer(true, transformer.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner isAutoPlay(boolean isAutoPlay) {
        this.autoPlay = isAutoPlay;
        return this;
    }

    /**
     * false stops the pages from being swiped by hand; taps still reach the listener.
     */
    public Banner setViewPagerIsScroll(boolean isScroll) {
        viewPager.scrollable = isScroll;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the images from the first page and starts auto play when there is more than one. An
     * empty list shows nothing.
     */
    public Banner start() {
        handler.removeCallbacks(turnTask);
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        viewPager.setCurrentItem(0, false);
        showIndicator();
        if (autoPlay && imageUrls.size() > 1) {
            handler.postDelayed(turnTask, delayTime);
        }
        return this;
    }

    /**
     * Replaces the images with the given ones and starts again from the first.
     */
    public void update(List<?> imageUrls) {
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        start();
    }

    /**
     * Stops auto play; call it when the owner is destroyed.
     */
    public void releaseBanner() {
        handler.removeCallbacks(turnTask);
    }

    private void showIndicator() {
        int count = imageUrls.size();
        // Circle and title styles show nothing here, where the library draws them.
        if (bannerStyle != NUM_INDICATOR || count == 0) {
            indicator.setVisibility(GONE);
            return;
        }
        indicator.setText((viewPager.getCurrentItem() + 1) + "/" + count);
        indicator.setVisibility(VISIBLE);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * One page per image, built by the image loader, which must be set before start(); a tap
     * reports the page's position.
     */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Object path = imageUrls.get(position);
            View page = imageLoader.createImageView(getContext(), path);
            imageLoader.displayImage(getContext(), path, page);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.OnBannerClick(position);
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Makes every page rebuild after update(), since the images behind a position change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * ViewPager that ignores swipes while scrollable is false.
     */
    private static class BannerPager extends ViewPager {
        boolean scrollable = true;

        BannerPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return scrollable && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return scrollable && super.onTouchEvent(ev);
        }
    }
}
