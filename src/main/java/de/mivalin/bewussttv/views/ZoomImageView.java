/*
 * Shows a drawable fitted and centered in the view and, when zoomable, lets the user pinch to
 * zoom, drag to pan within the scaled image's bounds and tap to click. Every step shares
 * baseMatrix. onMeasure rebuilds it as the fitted base and resets currentScale to 1, ScaleListener
 * post-scales it, and onTouchEvent post-translates it with clamping and installs it after each
 * event. touchMode ties these together: ACTION_DOWN starts a drag, a second finger or a scale
 * gesture switches to zoom, and lifting any finger ends both.
 */
package de.mivalin.bewussttv.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import de.mivalin.bewussttv.R;

public class ZoomImageView extends AppCompatImageView {

    /**
     * Handles pinch gestures and updates the zoom level.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * currentScale is relative to the fitted base from onMeasure, so 1 means no zoom. Steps
         * that would reach 0.5 or 10, or go past them, are dropped. True is still returned, so the
         * detector treats the step as handled and does not carry the rejected movement into the
         * next factor.
         */
        public boolean onScale(ScaleGestureDetector detector) {
            // Compute new scale level based on detector.
            float scaleFactor = detector.getScaleFactor();
            float newScale = currentScale * scaleFactor;

            if (newScale < maxScale && newScale > minScale) {
                // Apply new scale level
                currentScale = newScale;

                // Save view dimensions
                float w = getWidth();
                float h = getHeight();

                // Compute maximum horizontal and vertical translate based on these dimensions.
                maxTranslateX = (imageWidth * currentScale) - w;
                maxTranslateY = (imageHeight * currentScale) - h;

                // Save scaled image dimensions
                float scaledImageWidth = imageWidth * currentScale;
                float scaledImageHeight = imageHeight * currentScale;

                // Scale image in the middle if width or height are smaller
                // than the dimensions of the image view.
                if (scaledImageWidth <= w || scaledImageHeight <= h) {
                    baseMatrix.postScale(scaleFactor, scaleFactor, w / 2, h / 2);
                } else {
                    baseMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                }
            }

            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Set at the start of a pinch so ACTION_MOVE keeps panning while the fingers move.
            touchMode = 2;
            return true;
        }
    }

    //--------------------------------------------------------------------------------------------//
    // Class constants
    //--------------------------------------------------------------------------------------------//
    private final static String TAG = "ZoomImageView";

    //--------------------------------------------------------------------------------------------//
    // Class members
    //--------------------------------------------------------------------------------------------//
    // 0: none, 1: drag, 2: zoom
    private int touchMode = 0;
    private Matrix baseMatrix = new Matrix();
    private boolean zoomable = true;
    private ScaleGestureDetector scaleDetector;
    private PointF lastTouch = new PointF();
    private PointF startTouch = new PointF();
    /**
     * Reused buffer for reading baseMatrix's translation in onTouchEvent.
     */
    private float[] matrixValues;
    /**
     * Bounds for currentScale, both exclusive.
     */
    private float minScale = 0.5f;
    private float maxScale = 10f;
    private float currentScale = 1f;
    private float imageWidth;
    private float imageHeight;
    private float maxTranslateX;
    private float maxTranslateY;

    /**
     * Constructor for use in java code.
     *
     * @param context the activity context
     */
    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor for use when inflating from a resource during layout.
     *
     * @param context the activity context
     * @param attrs   the layout attributes
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        readAttributes(context, attrs);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);

        readAttributes(context, attrs);
    }

    //--------------------------------------------------------------------------------------------//
    // Implementation
    //--------------------------------------------------------------------------------------------//
    private void init(Context context) {
        // The view is made clickable so the tap detection in onTouchEvent can fire performClick.
        // MATRIX scale type is required for ImageView to draw with baseMatrix.
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrixValues = new float[9];
        setImageMatrix(baseMatrix);
        setScaleType(ScaleType.MATRIX);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomImageView);
        try {
            zoomable = a.getBoolean(R.styleable.ZoomImageView_zoomable, true);
        } finally {
            a.recycle();
        }
    }

    /**
     * Retrieve height of current image content.
     *
     * @return The height of the image or 0 if no image is set.
     */
    private int getBmHeight() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicHeight() : 0;
    }

    /**
     * Retrieve width of current image content.
     *
     * @return The width of the image or 0 if no image is set.
     */
    private int getBmWidth() {
        Drawable d = getDrawable();
        return d != null ? d.getIntrinsicWidth() : 0;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * This method is called during layout ( @see android.view.View#onMeasure(int, int ) )
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int bmHeight = this.getBmHeight();
        int bmWidth = this.getBmWidth();

        float w = getMeasuredWidth();
        float h = getMeasuredHeight();

        // A view wider than tall fits the drawable's height, otherwise its width. Example: a
        // 1000x500 view with a 400x400 drawable gives scale 1.25, a 500x500 image and a
        // translation of (250, 0) that centers it.
        float scale = (w > h) ? h / bmHeight : w / bmWidth;

        Log.d(TAG, "onMeasure()" + bmWidth + "/" + bmHeight + " - " + w + "/" + h);

        // Every measure pass discards any zoom and pan and returns to the centered fit.
        baseMatrix.setScale(scale, scale);
        currentScale = 1.0f;

        imageWidth = bmWidth * scale;
        imageHeight = bmHeight * scale;

        float leftOverMeasuredHeight = getMeasuredHeight() - imageHeight;
        float leftOverMeasuredWidth = getMeasuredWidth() - imageWidth;

        baseMatrix.postTranslate(leftOverMeasuredWidth / 2, leftOverMeasuredHeight / 2);
        setImageMatrix(baseMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable) {
            return super.onTouchEvent(event);
        }

        // The scale detector sees every event first, so a pinch step and a pan can both come from
        // the same move.
        scaleDetector.onTouchEvent(event);

        baseMatrix.getValues(matrixValues);
        // Current translation of the image's top-left corner, read before this event's pan.
        float x = matrixValues[Matrix.MTRANS_X];
        float y = matrixValues[Matrix.MTRANS_Y];

        PointF current = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                startTouch.set(lastTouch);
                touchMode = 1;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // getX without an index reads the first pointer, so the pan delta keeps following
                // that finger.
                lastTouch.set(event.getX(), event.getY());
                startTouch.set(lastTouch);
                touchMode = 2;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 2 || (touchMode == 1 && currentScale > minScale)) {
                    float dx = current.x - lastTouch.x;
                    float dy = current.y - lastTouch.y;

                    float scaledWidth = Math.round(imageWidth * currentScale);
                    float scaledHeight = Math.round(imageHeight * currentScale);

                    float panX;
                    float panY;

                    // The clamp keeps the left edge between 0 and -maxTranslateX. Example: x -100
                    // and dx +150 would give +50, so panX is 100 and the edge stops at 0.
                    if (scaledWidth > getWidth()) {
                        if (x + dx > 0) {
                            panX = -x;
                        } else if (x + dx < -this.maxTranslateX) {
                            panX = -(x + maxTranslateX);
                        } else {
                            panX = dx;
                        }
                    } else {
                        panX = 0;
                    }
                    // The vertical pan uses the same clamp with maxTranslateY; along an axis where
                    // the scaled image does not exceed the view, the image does not move.
                    if (scaledHeight > getHeight()) {
                        if (y + dy > 0) {
                            panY = -y;
                        } else if (y + dy < -this.maxTranslateY) {
                            panY = -(y + maxTranslateY);
                        } else {
                            panY = dy;
                        }
                    } else {
                        panY = 0;
                    }
                    baseMatrix.postTranslate(panX, panY);
                    // dx and dy are measured from the previous applied move, so each move pans
                    // only by its own increment.
                    lastTouch.set(current.x, current.y);
                }

                break;

            case MotionEvent.ACTION_UP:
                touchMode = 0;

                int xDiff = (int) Math.abs(current.x - startTouch.x);
                int yDiff = (int) Math.abs(current.y - startTouch.y);
                // A release less than 3 pixels from the press on each axis counts as a tap and
                // fires the click listener.
                if (xDiff < 3 && yDiff < 3) {
                    performClick();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // After one finger of a pinch lifts, touchMode stays 0 until a new ACTION_DOWN, so
                // the remaining finger does not pan.
                touchMode = 0;
                break;
        }

        setImageMatrix(baseMatrix);
        invalidate();

        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }
}
