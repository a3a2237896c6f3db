/*
 * A zoomable, pannable drawing view that stores a sketch as a list of short coloured line segments
 * in world coordinates. It maps them to the screen with a translation of mPosX+panX, mPosY+panY
 * followed by a scale of mScaleFactor. One-finger touches either append segments to lines or, in
 * eraser mode, set pressed so that later onDraw passes remove or split the segments under the
 * finger. Two-finger gestures go to ScaleListener, which changes mScaleFactor, while onTouchEvent
 * pans by the movement of the pinch focus. onDraw and storeImage share the same transform,
 * visibility test and joining of short chained segments, as well as the scratch fields item,
 * renderCenter and segmentCenter.
 */
package com.raltetix.limitlesspaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class ZoomAndPanCanvas extends View {
    /**
     * Zoom in screen pixels per world unit, changed by ScaleListener and reset by clearCanvas; a
     * screen point maps to world units as (screen - (mPos + pan)) / mScaleFactor.
     */
    public double mScaleFactor = 1.f;
    /**
     * World point under the pinch focus, recorded on ACTION_POINTER_DOWN; onDraw keeps this point
     * fixed on screen while the scale changes.
     */
    public double mLastGestureX;
    public double mLastGestureY;
    /**
     * Offset that onDraw shifts to anchor zooming; it is kept apart from panX/panY, which follow
     * the pinch focus, and the two are always summed.
     */
    public float mPosX, mPosY;
    public String currentColor = "000000";
    /**
     * onDraw erases only while both flags are set; pressed is set by an eraser ACTION_DOWN and
     * cleared by up, cancel or any pointer change.
     */
    public boolean eraser = false;
    public boolean pressed = false;
    //vars to save eraser location rather than to init every-onDraw-call
    double eraser_x;
    double eraser_y;
    ArrayList<Vector> chunkList;
    /**
     * True while a one-finger stroke is recording into newVector; cleared when a second finger
     * lands, so the stroke stops.
     */
    boolean addVector;
    private ScaleGestureDetector mScaleDetector;
    private double mLastTouchX;
    private double mLastTouchY;
    /**
     * Id of the finger driving strokes; ACTION_MOVE looks its index up again because indices
     * change as fingers come and go.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Screen position of the pinch focus at the previous event, so each move pans only by the
     * focus delta.
     */
    private double mPanGestureX;
    private double mPanGestureY;
    Paint paint;

    /**
     * Segment still being grown; it enters lines only after it passes the length threshold in
     * ACTION_MOVE.
     */
    Vector newVector;
    /**
     * Finished segments in drawing order; consecutive segments of a stroke share an endpoint
     * value, which onDraw relies on to join them.
     */
    public ArrayList<Vector> lines, deletedLines;
    /**
     * Threshold in screen pixels: ACTION_MOVE divides it by the scale, so a segment is closed once
     * it exceeds one screen pixel at any zoom.
     */
    int min_vector_length = 1;

    /**
     * last_index is the size of lines when the current touch began and last_dots counts the
     * segments added since, so a second finger can undo the start of a stroke.
     */
    public int last_index = 0;
    public int last_dots = 0;
    double latestMillis = 0;
    /**
     * Scale used by the previous onDraw; its gap to mScaleFactor gives the anchoring offset.
     */
    public double oldScaleFactor = 1F;
    public float panX = 0F;
    public float panY = 0F;
    /**
     * Scratch segment reused in onDraw and storeImage; its fields only point at the list's Set
     * objects, so reassigning item.end never changes a stored segment.
     */
    public Vector item = new Vector();
    /**
     * Scratch points: renderCenter is the visible area's centre in world units, and segmentCenter
     * first holds a corner and then each segment midpoint.
     */
    public Set renderCenter = new Set(0, 0);
    public Set segmentCenter = new Set(0, 0);
    float renderRadius;
    /**
     * Eraser size in screen pixels; the drawing code divides it by the scale so it covers the same
     * screen area at any zoom.
     */
    float eraserRadius = 30;
    float eraserDiameter = 2 * eraserRadius;
    Set eraserCenter = new Set(0, 0);
    boolean paintElementsArePrepared = false;
    Context context;

    /**
     * width and height set the render zone, which bounds the visibility test in onDraw and sets
     * the bitmap size in storeImage.
     */
    public ZoomAndPanCanvas(Context context, int width, int height){
        super(context);
        this.context = context;
        setPaintElements();
        lines = new ArrayList<>();
        deletedLines = new ArrayList<>();
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        setFocusable(true);
        render_zone_x = 0f;
        render_zone_y = 0f;
        render_zone_width = width;
        render_zone_height = height;
    }

    /**
     * Drops all segments and resets the transform and colour; with both scale fields at 1, the
     * next onDraw applies no anchoring offset whatever mLastGestureX holds.
     */
    public void clearCanvas(){
        lines = new ArrayList<>();
        mPosX = 0F;
        mPosY = 0F;
        panX = 0F;
        panY = 0F;
        mScaleFactor = 1;
        oldScaleFactor = 1F;
        currentColor = "000000";
        MainActivity.setMenuColorItem();
        MainActivity.sketch_name.setText("");
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Fed every event first, so isInProgress reflects a pinch before the cases below choose
        // between drawing and panning.
        mScaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                last_dots = 0;
                // Marks where this touch's segments will begin in lines, for the undo in
                // ACTION_POINTER_DOWN.
                last_index = lines.size();

                if (!mScaleDetector.isInProgress()) {
                    final float x = ev.getX();
                    final float y = ev.getY();

                    if (eraser) {
                        addVector = false;
                        pressed = true;
                    } else {
                        newVector = new Vector();
                        newVector.color = currentColor;

                        // Both ends start at the touch point in world units; e.g. a touch at x 300
                        // with mPosX+panX at 100 and scale 2 gives 100.
                        newVector.start = new Set(
                                (-(mPosX + panX) + (x)) / mScaleFactor,
                                (-(mPosY + panY) + (y)) / mScaleFactor);
                        newVector.end = new Set(
                                (-(mPosX + panX) + (x)) / mScaleFactor,
                                (-(mPosY + panY) + (y)) / mScaleFactor);

                        addVector = true;
                    }

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                latestMillis = System.currentTimeMillis();
                if (!mScaleDetector.isInProgress()) {
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Deltas are in screen pixels, so they are divided by the scale before they
                    // move the world-space end.
                    final double dx = x - mLastTouchX;
                    final double dy = y - mLastTouchY;

                    if (addVector) {
                        newVector.end.x += dx / mScaleFactor;
                        newVector.end.y += dy / mScaleFactor;
                        // Once longer than one screen pixel, the segment is stored and a new one
                        // starts at its end; the float end goes to double and back exactly, so
                        // Set.equals later sees the two as joined.
                        if (distance2D(newVector.end, newVector.start) > (min_vector_length / mScaleFactor)) {
                            double finishedStartX = newVector.end.x;
                            double finishedStartY = newVector.end.y;
                            lines.add(newVector);
                            newVector = new Vector();
                            newVector.color = currentColor;
                            newVector.start = new Set(finishedStartX, finishedStartY);
                            newVector.end = new Set(finishedStartX, finishedStartY);

                            last_dots++;
                        }
                    }

                    mLastTouchX = x;
                    mLastTouchY = y;
                } else {
                    final float gx = mScaleDetector.getFocusX();
                    final float gy = mScaleDetector.getFocusY();

                    final double gdx = gx - mPanGestureX;
                    final double gdy = gy - mPanGestureY;

                    // During a pinch the drawing is panned by how far the focus moved since the
                    // last event.
                    panX += gdx;
                    panY += gdy;

                    mPanGestureX = gx;
                    mPanGestureY = gy;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                pressed = false;
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                pressed = false;
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                pressed = false;
                // The lifted pointer's index comes from the action bits; if it was the active one,
                // the other of the first two pointers takes over, and its position becomes the new
                // reference so the next move does not jump.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                } else {
                    final int tempPointerIndex = ev.findPointerIndex(mActivePointerId);
                    mLastTouchX = ev.getX(tempPointerIndex);
                    mLastTouchY = ev.getY(tempPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger starts a pinch: the stroke stops, and if it had added fewer than
                // 10 segments they are removed as the accidental start of the gesture.
                pressed = false;
                addVector = false;
                if (last_dots < 10) {
                    while (lines.size() > last_index) {
                        lines.remove(lines.size() - 1);
                    }
                }
                final float gx = mScaleDetector.getFocusX();
                final float gy = mScaleDetector.getFocusY();

                // Focus in world units; onDraw keeps this point in place while zooming.
                mLastGestureX = (-(mPosX + panX) + gx) / mScaleFactor;
                mLastGestureY = (-(mPosY + panY) + gy) / mScaleFactor;

                mPanGestureX = gx;
                mPanGestureY = gy;
                break;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Builds the shared Paint once; the flag makes later calls no-ops.
     */
    void setPaintElements() {
        if (paintElementsArePrepared) return;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paintElementsArePrepared = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!paintElementsArePrepared) {
            setPaintElements();
        }

        // Anchors zooming: shifting mPos by the focus point times the scale change keeps that
        // point still. E.g. focus x 100 and scale going from 1 to 1.5 give an offset of 50, and
        // 100*1.5 + mPos - 50 equals the old 100*1 + mPos. oldScaleFactor is updated at the end,
        // so the shift counts once.
        double offsetX = (mLastGestureX * mScaleFactor) - (mLastGestureX * oldScaleFactor);
        double offsetY = (mLastGestureY * mScaleFactor) - (mLastGestureY * oldScaleFactor);

        mPosX -= offsetX;
        mPosY -= offsetY;

        canvas.translate(mPosX + panX, mPosY + panY);

        canvas.scale((float) mScaleFactor, (float) mScaleFactor);

        // Visible zone in world units; renderRadius becomes half its diagonal, e.g. a 1000 by 600
        // zone at scale 1 with no offset gives centre 500,300 and a radius of about 583.
        float render_x = (float) ((render_zone_x - (mPosX + panX)) / mScaleFactor);
        float render_y = (float) ((render_zone_y - (mPosY + panY)) / mScaleFactor);
        float render_width = (float) (render_zone_width / mScaleFactor);
        float render_height = (float) (render_zone_height / mScaleFactor);
        renderCenter.x = (2.0f * render_x + render_width) / 2.0f;
        renderCenter.y = (2.0f * render_y + render_height) / 2.0f;
        segmentCenter.x = render_x;
        segmentCenter.y = render_y;
        renderRadius = distance2D(renderCenter, segmentCenter);

        canvas.drawColor(Color.TRANSPARENT);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth((float) (5 / mScaleFactor));

        for (int i = 0; i < lines.size(); i++) {
            item.start = lines.get(i).start;
            item.end = lines.get(i).end;
            item.color = lines.get(i).color;

            segmentCenter.x = (item.start.x + item.end.x) / 2;
            segmentCenter.y = (item.start.y + item.end.y) / 2;

            // A segment is handled only if its circle, centred on its midpoint with half its
            // length as radius, meets the circle around the visible area; segments outside it are
            // neither drawn nor erased.
            if (distance2D(renderCenter, segmentCenter) < (renderRadius + distance2D(item.start, segmentCenter))) {
                int j = i;
                // Joins following segments that start exactly where the run ends while the joined
                // line stays under 10 screen pixels, so many tiny pieces draw as one line; j ends
                // at the last piece joined.
                while (j + 1 < lines.size() && item.end.equals(lines.get(j + 1).start) && (distance2D(item.start, lines.get(j + 1).end) * mScaleFactor) < 10) {
                    item.end = lines.get(j + 1).end;
                    j++;
                }
                if (eraser && pressed) {
                    // Eraser centre is the last touch in world units; a hit needs the midpoint
                    // closer than half the eraser radius plus the midpoint's distance to the run's
                    // end.
                    eraser_x = (-(mPosX + panX) + (mLastTouchX)) / mScaleFactor;
                    eraser_y = (-(mPosY + panY) + (mLastTouchY)) / mScaleFactor;
                    eraserCenter.x = (float) eraser_x;
                    eraserCenter.y = (float) eraser_y;
                    if (distance2D(eraserCenter, segmentCenter) < (((float) (eraserRadius / mScaleFactor)) + distance2D(segmentCenter, item.end) - (((float) (eraserRadius / mScaleFactor)) / 2))) {
                        if (i == j) {
                            float segment_line_length = distance2D(item.start, item.end);
                            // A single piece longer than the eraser diameter is cut into n equal
                            // parts, n being how many diameters fit. Parts whose midpoint lies at
                            // least one eraser radius away are appended to lines, so the loop
                            // reaches and tests them later. E.g. length 150 at scale 1: diameter
                            // 60, n is 2, parts of 75 with midpoints at 37.5 and 112.5. With n at
                            // 1, no part is kept.
                            if (segment_line_length > ((float) (eraserDiameter / mScaleFactor))) {
                                int number_of_segments = (int) (segment_line_length / ((float) (eraserDiameter / mScaleFactor)));
                                if (number_of_segments > 1) {
                                    for (int r = 1; r <= number_of_segments; r++) {
                                        segmentCenter.x = ((lines.get(i).start.x) + (lines.get(i).end.x - lines.get(i).start.x) * r / number_of_segments);
                                        segmentCenter.x -= (lines.get(i).end.x - lines.get(i).start.x) / number_of_segments / 2;
                                        segmentCenter.y = ((lines.get(i).start.y) + (lines.get(i).end.y - lines.get(i).start.y) * r / number_of_segments);
                                        segmentCenter.y -= (lines.get(i).end.y - lines.get(i).start.y) / number_of_segments / 2;
                                        Vector seg_v = new Vector(
                                                new Set(lines.get(i).start.x + (lines.get(i).end.x - lines.get(i).start.x) * (r - 1) / number_of_segments,
                                                        lines.get(i).start.y + (r - 1) * (lines.get(i).end.y - lines.get(i).start.y) / number_of_segments),
                                                new Set(lines.get(i).start.x + (lines.get(i).end.x - lines.get(i).start.x) * r / number_of_segments,
                                                        lines.get(i).start.y + r * (lines.get(i).end.y - lines.get(i).start.y) / number_of_segments),
                                                item.color);
                                        if (distance2D(eraserCenter, segmentCenter) >= ((float) (eraserRadius / mScaleFactor))) {
                                            lines.add(seg_v);
                                        }
                                    }
                                }
                                // Removing the piece shifts the next one into index i; j-- makes
                                // the i = j step go back one, so the loop's i++ visits it.
                                lines.remove(i);
                                j--;
                            } else {
                                lines.remove(i);
                                j--;
                            }
                        } else {
                            // Removes every merged piece from i to j. Each removal shifts the
                            // list, so k - offset always points at the next piece to remove.
                            // The piece after the run now sits at i, and the loop resumes there.
                            int offset = 0;
                            for (int k = i; k <= j; k++) {
                                lines.remove(k - offset);
                                offset++;
                            }
                            if (i < lines.size()) {
                                i = j - offset;
                                continue;
                            }
                        }
                    }else{
                        // Colours are stored as six hex digits, so a '#' is prefixed for
                        // Color.parseColor.
                        paint.setColor(Color.parseColor("#" + item.color));
                        canvas.drawLine(item.start.x, item.start.y, item.end.x, item.end.y, paint);
                    }
                }else{
                    paint.setColor(Color.parseColor("#" + item.color));
                    canvas.drawLine(item.start.x, item.start.y, item.end.x, item.end.y, paint);
                }
                // Skips the pieces already drawn as part of the joined run.
                i = j;
            }
        }

        oldScaleFactor = mScaleFactor;
    }

    /**
     * Euclidean distance in float, used for every length, midpoint and visibility test.
     */
    public float distance2D(Set a, Set b) {
        return (float) Math.sqrt(Math.pow((a.x - b.x), 2) + Math.pow((a.y - b.y), 2));
    }

    /**
     * Renders the sketch onto white in a bitmap the size of the render zone, with the same
     * anchoring, visibility test and joining as onDraw but no erasing. It then saves the bitmap to
     * the gallery through MediaStore with an empty title and description.
     */
    public void storeImage() {

        Bitmap image = Bitmap.createBitmap((int) render_zone_width, (int) render_zone_height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(image);

        Paint paint = new Paint();

        // Same anchoring shift as onDraw, applied to the shared mPosX and mPosY.
        double offsetX = (mLastGestureX * mScaleFactor) - (mLastGestureX * oldScaleFactor);
        double offsetY = (mLastGestureY * mScaleFactor) - (mLastGestureY * oldScaleFactor);

        mPosX -= offsetX;
        mPosY -= offsetY;

        canvas.translate(mPosX + panX, mPosY + panY);

        canvas.scale((float) mScaleFactor, (float) mScaleFactor);

        float render_x = (float) ((render_zone_x - (mPosX + panX)) / mScaleFactor);
        float render_y = (float) ((render_zone_y - (mPosY + panY)) / mScaleFactor);
        float render_width = (float) (render_zone_width / mScaleFactor);
        float render_height = (float) (render_zone_height / mScaleFactor);
        renderCenter.x = (2.0f * render_x + render_width) / 2.0f;
        renderCenter.y = (2.0f * render_y + render_height) / 2.0f;
        segmentCenter.x = render_x;
        segmentCenter.y = render_y;
        renderRadius = distance2D(renderCenter, segmentCenter);
        canvas.drawColor(Color.WHITE);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth((float) (5 / mScaleFactor));

        for (int i = 0; i < lines.size(); i++) {
            item.start = lines.get(i).start;
            item.end = lines.get(i).end;
            item.color = lines.get(i).color;

            segmentCenter.x = (item.start.x + item.end.x) / 2;
            segmentCenter.y = (item.start.y + item.end.y) / 2;
            if (distance2D(renderCenter, segmentCenter) < (renderRadius + distance2D(item.start, segmentCenter))) {
                int j = i;
                while (j + 1 < lines.size() && item.end.equals(lines.get(j + 1).start) && (distance2D(item.start, lines.get(j + 1).end) * mScaleFactor) < 10) {
                    item.end = lines.get(j + 1).end;
                    j++;
                }
                paint.setColor(Color.parseColor("#" + item.color));
                canvas.drawLine(item.start.x, item.start.y, item.end.x, item.end.y, paint);
                i = j;
            }
        }
        // insertImage returns null when saving fails, which is reported in place of the success
        // message.
        if (MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "", "") == null) {
            Toast.makeText(context, "Sketch could not be saved as image", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, "Sketch saved as image in gallery", Toast.LENGTH_SHORT).show();
    }

    /**
     * Mutable float point; the double constructor narrows both values to float.
     */
    static class Set {
        public float x;
        public float y;

        Set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        Set(double x, double y) {
            this.x = (float) x;
            this.y = (float) y;
        }

        /**
         * Overloads rather than overrides Object.equals, so it applies only where the argument is
         * typed Set; it compares floats exactly, which the endpoint chaining in onTouchEvent
         * satisfies.
         */
        public boolean equals(Set other) {
            return (this.x == other.x && this.y == other.y);
        }
    }

    /**
     * Line segment from start to end with a colour string; the no-argument and two-argument
     * constructors leave the remaining fields for the caller to fill.
     */
    static class Vector {
        public Set start;
        public Set end;
        public String color;

        Vector() {
        }

        Vector(Set start, Set end) {
            this.start = start;
            this.end = end;
        }

        Vector(Set start, Set end, String color) {
            this.start = start;
            this.end = end;
            // Any colour not six characters long falls back to black.
            if(color.length() == 6){
                this.color = color;
            }else {
                this.color = "000000";
            }
        }

        /**
         * Deep copy with new Set objects, so changing the copy's points leaves the original alone;
         * the colour goes through the length check.
         */
        Vector cloneObject() {
            return new Vector(
                    new Set(this.start.x, this.start.y),
                    new Set(this.end.x, this.end.y), this.color);
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies by the per-event ratio, so successive events compound into the total
            // zoom.
            mScaleFactor *= detector.getScaleFactor();

            return true;
        }
    }

    float render_zone_x;
    float render_zone_y;
    float render_zone_width;
    float render_zone_height;
    /**
     * Marks that no finger is active after the last one lifts.
     */
    private static final int INVALID_POINTER_ID = -1;
}
