/*
 * Adds press feedback to an ImageView by animating its scale. A press shrinks both axes from 1 to
 * 0.8 over 160 ms; a release grows them back, delayed so that the shrink finishes first. Only
 * press and release are handled, and the event is always passed on to ImageView so normal click
 * handling still runs.
 */
package com.minerix.a51paimaifang;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

public class Scaleimg extends ImageView {

    public Scaleimg(Context context) {
        super(context);
    }
    public Scaleimg(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public Scaleimg(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Time of the last press in milliseconds, used on release to work out the delay.
     */
    private long downTime = 0;
    /**
     * Shared by both animations and by the release delay, so they stay in step.
     */
    private final static int duration = 160;

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A new Handler on each touch event; its only job is to run zoomIn after the delay.
            Handler han = new Handler() {
                @Override//重写的方法
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    zoomIn(Scaleimg.this);
                }
            };

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records the press time before starting the shrink.
                downTime = System.currentTimeMillis();
                zoomOut(Scaleimg.this);
                break;
            case MotionEvent.ACTION_UP:
                long upTime = System.currentTimeMillis();
                // 按下动画未播放完时，等其结束后再放大
                long delayTime = upTime - downTime - duration;
                if (delayTime >= 0) delayTime = 0;
                // Release 50 ms after press gives 50 - 160 = -110, so the grow waits 110 ms;
                // release after 300 ms gives 140, clamped to 0, so it starts at once.
                delayTime = Math.abs(delayTime);
                han.sendEmptyMessageDelayed(0, delayTime);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result comes from ImageView, so the animation does not change which touches are
        // consumed.
        return super.onTouchEvent(event);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void zoomIn(Scaleimg view) {
        // Scale rises from 0.80 to 1 in steps of 0.04 at each fifth of the duration; X and Y are
        // started one after the other with the same timing, so they move together.
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 0.80f),
                Keyframe.ofFloat(0.2f, 0.84f),
                Keyframe.ofFloat(0.4f, 0.88f),
                Keyframe.ofFloat(0.6f, 0.92f),
                Keyframe.ofFloat(0.8f, 0.96f),
                Keyframe.ofFloat(1f, 1f));
        ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX).setDuration(duration).start();
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 0.80f),
                Keyframe.ofFloat(0.2f, 0.84f),
                Keyframe.ofFloat(0.4f, 0.88f),
                Keyframe.ofFloat(0.6f, 0.92f),
                Keyframe.ofFloat(0.8f, 0.96f),
                Keyframe.ofFloat(1f, 1f));
        ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleY).setDuration(duration).start();
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private void zoomOut(Scaleimg view) {
        // The reverse of zoomIn: from 1 down to 0.80 in 0.04 steps, so a release starts from the
        // scale a finished press left.
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.2f, 0.96f),
                Keyframe.ofFloat(0.4f, 0.92f),
                Keyframe.ofFloat(0.6f, 0.88f),
                Keyframe.ofFloat(0.8f, 0.84f),
                Keyframe.ofFloat(1f, 0.80f));
        ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX).setDuration(duration).start();
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.2f, 0.96f),
                Keyframe.ofFloat(0.4f, 0.92f),
                Keyframe.ofFloat(0.6f, 0.88f),
                Keyframe.ofFloat(0.8f, 0.84f),
                Keyframe.ofFloat(1f, 0.80f));
        ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleY).setDuration(duration).start();
    }
}
