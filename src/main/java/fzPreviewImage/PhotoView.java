package fzPreviewImage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch-zoom and drag once enable() is called. The image starts fitted to the
 * centre; it can be zoomed up to four times that size and dragged within its own bounds. A drag
 * or fling past the left or right edge is reported to imgEdgeListener, at most once per gesture.
 * A tap still reaches the OnClickListener and a long press the OnLongClickListener. Drawables are
 * kept as set, so a loaded bitmap stays a BitmapDrawable.
 */
public class PhotoView extends ImageView {
    /**
     * Assigned directly by the caller; null means edges are not reported.
     */
    public OnImageEdgeListener imgEdgeListener;

    /**
     * Relative to baseScale. For example, a fit of 0.5 allows a scale of up to 2.0.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * Stays false while ImageView's constructor runs, so setImageDrawable does nothing extra
     * before the fields below exist.
     */
    private boolean beEnabled = false;
    private Matrix matrix;
    /**
     * The scale of the initial fit; zooming never goes below it.
     */
    private float baseScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Horizontal drag that went past an edge in this gesture: negative past the right edge,
     * positive past the left edge.
     */
    private float edgeDx;
    /**
     * Once set, no further turn is reported until the next ACTION_DOWN.
     */
    private boolean edgeDone;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns on zoom and drag; the view then draws through its own matrix.
     */
    public void enable() {
        // A second call does nothing, so the matrix and detectors are built only once.
        if (beEnabled) return;
        matrix = new Matrix();
        // setImageMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch never turns the image.
                edgeDone = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float cur = currentScale();
                // For example, with baseScale 0.5, a current scale of 1.8 and a factor of 1.5, the
                // result of 2.7 is capped at 2.0. The matrix is then scaled by 2.0 / 1.8 about the
                // focus point.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, cur * detector.getScaleFactor()));
                matrix.postScale(target / cur, target / cur, detector.getFocusX(), detector.getFocusY());
                // Scaling about the focus can open a gap or move the image off centre; this pulls
                // it back without dragging.
                moveBy(0, 0);
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without true here, GestureDetector ignores the rest of the gesture, and no
                // scroll or fling arrives.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // onTouchEvent consumes every event, so the click listener only runs through this
                // call.
                performClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Two-finger movement during a pinch does not drag the image.
                if (scaleDetector.isInProgress()) return true;
                // This adds up the part of the drag the image could not follow. For example, a 30
                // px drag to the left that moves the image only 10 px before its right edge stops
                // it adds -20.
                edgeDx += -distanceX - moveBy(-distanceX, -distanceY);
                // A fifth of the width past an edge counts as a turn.
                float limit = getWidth() / 5f;
                if (edgeDx < -limit) reportEdge(true);
                else if (edgeDx > limit) reportEdge(false);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical fling is ignored.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                RectF r = imageRect();
                if (r == null) return false;
                // A fling only turns when the image already shows the edge it moves away from.
                if (velocityX < 0 && r.right <= getWidth() + 1) reportEdge(true);
                else if (velocityX > 0 && r.left >= -1) reportEdge(false);
                return true;
            }
        });
        beEnabled = true;
        reInitSize();
    }

    /**
     * Back to the initial fit: the whole image centred, no zoom and no drag.
     */
    public void reInitSize() {
        if (!beEnabled) return;
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        matrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();
            // For example, a 1080 x 1920 view and a 2000 x 1000 image give min(0.54, 1.92) = 0.54.
            // The image is drawn 1080 x 540 and moved down by 690.
            baseScale = Math.min((float) vw / dw, (float) vh / dh);
            matrix.setScale(baseScale, baseScale);
            matrix.postTranslate((vw - dw * baseScale) / 2f, (vh - dh * baseScale) / 2f);
        } else {
            // Without a sized drawable, or before layout, the identity matrix is used;
            // onSizeChanged or setImageDrawable fits the image later.
            baseScale = 1f;
        }
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image starts from the initial fit.
        if (beEnabled) reInitSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (beEnabled) reInitSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beEnabled) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            edgeDx = 0;
            edgeDone = false;
        }
        // The scale detector runs first so that isInProgress is already current when onScroll runs
        // for the same event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps every event of the gesture coming to this view.
        return true;
    }

    private void reportEdge(boolean right) {
        if (edgeDone) return;
        // This is set even without a listener, so one gesture never reports twice.
        edgeDone = true;
        if (imgEdgeListener == null) return;
        if (right) imgEdgeListener.onRightEdge();
        else imgEdgeListener.onLeftEdge();
    }

    private float currentScale() {
        // Only scale and translate are ever applied, so MSCALE_X is the zoom.
        float[] v = new float[9];
        matrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /**
     * The drawn image bounds in view coordinates, or null without a sized drawable.
     */
    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    /**
     * Moves the image by at most (dx, dy), keeping it over the view: a side smaller than the view
     * is centred, a larger one may not leave a gap. Returns the horizontal move actually made.
     */
    private float moveBy(float dx, float dy) {
        RectF r = imageRect();
        if (r == null) return 0;
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: the view is 1080 wide and the image spans -300 to 1700. A dx of -800 is limited
        // to 1080 - 1700 = -620, leaving the right edge at 1080. An image 540 wide with its left
        // edge at 100 moves by 170 to be centred, whatever dx is.
        float mx = r.width() <= vw ? (vw - r.width()) / 2f - r.left : Math.max(vw - r.right, Math.min(-r.left, dx));
        float my = r.height() <= vh ? (vh - r.height()) / 2f - r.top : Math.max(vh - r.bottom, Math.min(-r.top, dy));
        matrix.postTranslate(mx, my);
        setImageMatrix(matrix);
        // Only the horizontal move is returned, since only horizontal edges turn the image.
        return mx;
    }
}
