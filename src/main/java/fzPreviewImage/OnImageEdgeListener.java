package fzPreviewImage;

/**
 * Called by PhotoView when a drag or fling goes past an edge of the image, at most once per
 * gesture: past the right edge (a swipe to the left) or past the left edge (a swipe to the
 * right).
 */
public interface OnImageEdgeListener {
    /**
     * Both callbacks run on the UI thread, from PhotoView's touch handling.
     */
    void onRightEdge();
    void onLeftEdge();
}
