/*
 * Shows an image through a Matrix, with pinch zoom and one-finger panning. onMeasure fits and
 * centres the drawable at zoom 1 and records its fitted size. The scale listener multiplies
 * currentZoom within minZoom and maxZoom, and the touch listener pans the image and turns small
 * down-up moves into clicks. After each change, fixTranslation pulls the image back so it cannot
 * drift past the view's edges.
 */
package gmin.app.reservations.pht.free;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

    /**
     * This is the one transform used for drawing. Scaling and panning both change it in place, and
     * the touch listener hands it back to the view after every event.
     */
    Matrix matrix;
    float[] values; //image matrix values
    /**
     * A pinch start sets 2, so panning stays off until the next ACTION_DOWN sets 1 again.
     */
    int touchMode = 0; //0-ACTION_UP, 1-ACTION_DOWN, 2-pinchZoom in progress
    int viewWidth; //imageView width
    int viewHeight; //imageView height
    protected float contentWidth; //fitted image width at zoom 1
    protected float contentHeight;    //fitted image height at zoom 1
    int lastMeasuredHeight; //view height at the last rescale
    int lastMeasuredWidth; //view width at the last rescale
    ScaleGestureDetector scaleDetector;
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();
    
    /*
     * zooming and panning vars -------------------------------------------------
     */
    float minZoom = 1;
    float maxZoom = 3;
    float currentZoom = 1;

    /**
     * Only later onScale calls clamp against the new limit, and a current zoom above it is left as
     * it is.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
    
    /**
     * constructor ---------------------------------------------------------
     */
    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * touch initialization ---------------------------------------------------------
     */
    private void init(Context context) {

        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
        matrix = new Matrix();
        values = new float[9];
        // The MATRIX scale type makes ImageView draw with this matrix as given, instead of
        // applying its own scaling.
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so a pinch can update the matrix and
                // touchMode before the switch runs.
                scaleDetector.onTouchEvent(event);
                PointF curTouch = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {
                    
                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(curTouch);
                        startTouch.set(lastTouch);
                        touchMode = 1;
                        break;
                        
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) { //normal pan touch event
                            // Deltas are measured since the last event. axisTranslation zeroes any
                            // axis on which the zoomed image fits, so the image pans only where it
                            // overflows.
                            float deltaX = curTouch.x - lastTouch.x;
                            float deltaY = curTouch.y - lastTouch.y;
                            float newXOffset =
                                    axisTranslation(deltaX, viewWidth, contentWidth * currentZoom); //new translation value
                            float newYOffset =
                                    axisTranslation(deltaY, viewHeight, contentHeight * currentZoom);
                            matrix.postTranslate(newXOffset, newYOffset);
                            fixTranslation();
                            lastTouch.set(curTouch.x, curTouch.y);
                        }
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(curTouch.x - startTouch.x);
                        int yDiff = (int) Math.abs(curTouch.y - startTouch.y);
                        // A tap needs under 3 px of travel on both axes, after truncation to int.
                        // Down at (100,100) and up at (102.9,101) gives 2 and 1, which clicks; up
                        // at (104,100) does not.
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                return true; // indicate event was handled
            }

        });
    }

    /**
     * delete image offset outside view area ---------------------------------------------------------
     */
    void fixTranslation() {
        // Adds to the current translation whatever shift edgeCorrection reports for each axis.
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float fixTransX = edgeCorrection(transX, viewWidth, contentWidth * currentZoom);
        float fixTransY = edgeCorrection(transY, viewHeight, contentHeight * currentZoom);
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * if image is smaller than view pan stops at view axis ---------------------------------------------------------
     */
    float axisTranslation(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) { //zoomed content fits view
            return 0;
        }
        return delta;
    }

    /**
     * Returns the shift that moves the translation passed as delta into the allowed range. The
     * range is [0, view - content] when the image fits, so it stays fully inside, or [view -
     * content, 0] when it is larger, so no gap shows at an edge. With view 1000 and content 1500
     * the range is [-500, 0], so -600 returns 100.
     */
    float edgeCorrection(float delta, float viewSize, float contentSizeZoomed) {

        float minTrans, maxTrans;

        if (contentSizeZoomed <= viewSize) { //zoomed content fits view
            minTrans = 0;
            maxTrans = viewSize - contentSizeZoomed;
        } else { //zoomed content is bigger than view
            maxTrans = 0;
            minTrans = viewSize - contentSizeZoomed;
        }

        if (delta < minTrans)
            return -delta + minTrans;
        if (delta > maxTrans)
            return -delta + maxTrans;
        return 0;
    }

    /**
     * records view size and fits the image at zoom 1 ---------------------------------------------------------
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Rescale only when the view size changed
        if (lastMeasuredWidth == viewWidth && lastMeasuredHeight == viewHeight ||
                viewWidth == 0 || viewHeight == 0)
            return;
        // Zero-size passes return above without updating these values.
        lastMeasuredHeight = viewHeight;
        lastMeasuredWidth = viewWidth;

        // When zoomed, a resize keeps the matrix and content size, and only the fixTranslation
        // below clamps against the new view size.
        if (currentZoom == 1) {
            // Scale image for one-screen fitting
            Drawable drawable = getDrawable();
            // The lastMeasured sizes are already stored, so without a usable drawable the fit is
            // not tried again until the view size changes.
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();
            float scaleX = (float) viewWidth / (float) bmWidth;
            float scaleY = (float) viewHeight / (float) bmHeight;
            // The smaller ratio fits the whole image. A 2000x1000 drawable in a 1080x1920 view
            // gives ratios 0.54 and 1.92, so the scale is 0.54 and the image is 1080x540.
            float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            // Center the image
            float redundantYSpace = (float) viewHeight - ((float) bmHeight * scale);
            float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
            redundantYSpace /= (float) 2;
            redundantXSpace /= (float) 2;
            matrix.postTranslate(redundantXSpace, redundantYSpace);
            // Taking the spare space back out gives the scaled image size, 1080x540 in that
            // example.
            contentWidth = viewWidth - (redundantXSpace * 2);
            contentHeight = viewHeight - (redundantYSpace * 2);
            setImageMatrix(matrix);
        }
        fixTranslation();
    }

    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = 2;
            return true;
        }

        /**
         * Pinch zooming event ---------------------------------------------------------
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float zoomDeltaWished = detector.getScaleFactor();
            // The detector's factor is relative to the last handled event, so zoom builds up by
            // multiplying. At 2.8 with factor 1.2, the target 3.36 is clamped to 3 and the matrix
            // scales by 3 / 2.8, about 1.071.
            float targetZoom = currentZoom * zoomDeltaWished;
            float zoomDeltaActual;
            if (targetZoom > maxZoom) {
                // target zoom too big, only increase to max zoom while engine
                // wished higher
                targetZoom = maxZoom;
                zoomDeltaActual = targetZoom / currentZoom;
                currentZoom = targetZoom;
            } else if (targetZoom < minZoom) {
                // target zoom too small, only decrease to min zoom while engine
                // wished lower
                targetZoom = minZoom;
                zoomDeltaActual = targetZoom / currentZoom;
                currentZoom = targetZoom;
            } else { // let zoom factor be, return same value
                zoomDeltaActual = zoomDeltaWished;
                currentZoom = targetZoom;
            }
            // While the zoomed image still fits on either axis, it scales about the view centre.
            // Once it overflows on both axes, it scales about the fingers' focus, and
            // fixTranslation then clamps the result.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight)
                matrix.postScale(zoomDeltaActual, zoomDeltaActual, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(zoomDeltaActual, zoomDeltaActual, detector.getFocusX(), detector.getFocusY());

            fixTranslation();
            // Returning true consumes the factor, so the next factor is measured from this event.
            return true;
        }
    }
}
