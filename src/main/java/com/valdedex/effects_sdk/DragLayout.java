/*
 * Lets the user drag, pinch-scale and twist-rotate the selected image or text drawn by the parent
 * layer view. Each touch event goes first to the scale and rotate detectors (when each is enabled)
 * and to a gesture detector, then to an optional outside listener, and only then to the
 * single-finger drag logic. A press hit-tests images before text, selects the item it hits and
 * raises it if it was not already current; moves shift the drag target by the rounded pointer
 * delta; release or cancel clears the drag target but keeps the selection. The inner listeners
 * share the scaling and rotating flags and the selection fields with onTouchEvent, and they clear
 * the drag targets so that a pinch or twist does not also translate the item.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

class DragLayout extends LayerView {

    /**
     * The last pointer position, in coordinates adjusted by getLeft/getTop and padding, is the
     * origin for the next move delta; release and cancel reset it to 0.
     */
    protected float mLastTouchX;
    protected float mLastTouchY;
    protected static final int INVALID_POINTER_ID = -1;
    /**
     * The drag follows a pointer id rather than an index, because ids stay fixed while other
     * fingers go down or up; INVALID_POINTER_ID means no pointer drives a drag.
     */
    protected int mActivePointerId = INVALID_POINTER_ID;
    protected ScaleGestureDetector mScaleDetector;
    /**
     * The scaling and rotating flags are set by the listeners' begin callbacks, and the single-tap
     * handler reads them so it does not deselect during a gesture.
     */
    protected boolean scaling = false;
    protected boolean rotating = false;
    protected boolean enableRotating = true;
    protected boolean enableScaling = true;
    protected RotateGestureDetector rotateGestureDetector;
    /**
     * The drag target is kept apart from the parent's currentImage selection: release, cancel,
     * scaling and rotating null it, while the selection stays.
     */
    protected DragImage currentDragImage;
    protected DragImage currentRotatingImage;
    protected DragImage currentScaleImage;
    protected GestureDetector.OnDoubleTapListener doubleTapListener;
    protected GestureDetector mGestureDetector;
    protected View.OnTouchListener touchListener;
    /**
     * This is true when the latest event carried more than one pointer, and it blocks the drag
     * logic for that event.
     */
    protected boolean twoFingersDown = false;
    protected DragText currentDragText;

    public DragLayout(final Context context) {
        super(context);
        init();
    }

    public DragLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * All three constructors call this method; super.init runs first, then the detectors are built
     * on the application context.
     */
    @Override
    protected void init() {
        super.init();
        this.mGestureDetector = new GestureDetector(getContext().getApplicationContext(), new DoubleTapListener());
        this.mScaleDetector = new ScaleGestureDetector(getContext().getApplicationContext(), new DragLayout.ScaleListener());
        this.rotateGestureDetector = new RotateGestureDetector(getContext().getApplicationContext(), new DragLayout.RotateListener());

    }

    /**
     * An outside listener that returns true consumes the event before any drag handling.
     */
    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * DoubleTapListener forwards double-tap callbacks here; when this is null, the default (false)
     * is used.
     */
    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener touchListener) {
        this.doubleTapListener = touchListener;
    }

    /**
     * Selecting an image also makes it the drag target, so a press followed by a move drags the
     * item just hit.
     */
    @Override
    public void selectImage(DragImage dragImage) {
        super.selectImage(dragImage);
        this.currentDragImage = dragImage;
    }

    @Override
    public void selectText(DragText dragText) {
        super.selectText(dragText);
        this.currentDragText = dragText;
    }

    /**
     * Handle touch events.  This determines whether an image is touched, and updates the current
     * location of the image on touch and drag actions.
     *
     * @param event The touch event
     * @return true when event is handled
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // The detectors see every event, including those the outside listener consumes or the
        // two-finger check drops, so they track whole gestures.
        if (this.enableScaling)
            this.mScaleDetector.onTouchEvent(event);

        if (this.enableRotating)
            this.rotateGestureDetector.onTouchEvent(event);

        this.mGestureDetector.onTouchEvent(event);

        // The pointer count is taken before the outside listener runs; with two or more fingers,
        // false is returned after that listener and the drag code is skipped.
        twoFingersDown = event.getPointerCount() > 1;

        //if a touch event from outside was added, fire it
        if (this.touchListener != null && this.touchListener.onTouch(this, event))
            return true;

        //onscale event, do not let the image move
        if (twoFingersDown)
            return false;

        /**
         * Handle drag actions
         */
        this.scaling = false;
        // With both flags just cleared, the two checks below return early only while a detector
        // reports a gesture in progress.
        this.rotating = false;


        if (this.enableScaling && (this.mScaleDetector.isInProgress() || this.scaling))
            return true;

        if (this.enableRotating && (this.rotateGestureDetector.isInProgress() || this.rotating))
            return true;

        // Masking removes the pointer-index bits, so multi-finger actions compare by type alone.
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float y = event.getY();
                // Example: x 100, getLeft 10 and padding 5 give adjustedX 85.
                final float adjustedX = x - getLeft() - getPaddingLeft();
                final float adjustedY = y - getTop() - getPaddingTop();

                //check if we've hit any images or text
                mLastTouchX = adjustedX;
                mLastTouchY = adjustedY;

                this.scaling = false;
                this.rotating = false;


                // Images win the hit test; text is looked up only when no image lies under the
                // point.
                final DragImage dragObject = getDragObject((int) adjustedX, (int) adjustedY);
                if (dragObject != null)
                {
                    // Only an item that differs from the current selection is raised with
                    // moveToTop; pressing the current item again just resets it as the drag
                    // target.
                    if (dragObject != this.currentImage) {
                        selectImage(dragObject);
                        moveToTop(dragObject, dragObject.getLayer());
                    }
                    else
                        selectImage(dragObject);
                } else {
                    final DragText dragText = getDragText((int) adjustedX, (int) adjustedY);
                    if (dragText != null)
                    {
                        if (dragText != this.currentText) {
                            selectText(dragText);
                            moveToTop(dragText, dragText.getLayer());
                        }
                        else
                            selectText(dragText);
                    }
                }

                // The first pointer of the press becomes the one the drag follows.
                mActivePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:

                // A move that arrives with no active pointer adopts the first pointer in the
                // event.
                if (mActivePointerId == INVALID_POINTER_ID)
                    mActivePointerId = event.getPointerId(0);

                int pointerPosition = event.findPointerIndex(mActivePointerId);

                // findPointerIndex returns -1 when the tracked pointer is absent from this event,
                // and then the move is skipped.
                if (pointerPosition == -1)
                    break;

                final float currentX = event.getX(pointerPosition);
                final float currentY = event.getY(pointerPosition);
                final float moveX = currentX - getLeft() - getPaddingLeft();
                final float moveY = currentY - getTop() - getPaddingTop();
                // Example: last X 40 and current adjusted X 46.6 give dX 6.6, which rounds to ddX
                // 7; the float position is stored as the next origin.
                final float dX = moveX - mLastTouchX;
                final float dY = moveY - mLastTouchY;
                mLastTouchX = moveX;
                mLastTouchY = moveY;

                final int ddX = Math.round(dX);
                final int ddY = Math.round(dY);

                // The image and the text are checked separately, so both move in one event if both
                // are drag targets and their isValidPosition checks pass.
                if (this.currentDragImage != null && this.currentDragImage.isMovable() && this.currentDragImage.isValidPosition((int) moveX, (int) moveY, ddX, ddY)) {
                    this.currentDragImage.addPosition(ddX, ddY);
                    invalidate();
                }
                if (this.currentDragText != null && this.currentDragText.isMovable() && this.currentDragText.isValidPosition((int) moveX, (int) moveY, ddX, ddY)) {
                    this.currentDragText.addPosition(ddX, ddY);
                    invalidate();
                }

                break;

            case MotionEvent.ACTION_UP: {


                // Release ends the drag but keeps the selection, so a later pinch or twist still
                // applies to the selected item.
                mActivePointerId = INVALID_POINTER_ID;
                this.currentDragImage = null;
                this.currentDragText = null;
                this.rotating = false;
                this.scaling = false;
                this.mLastTouchX = 0;
                this.mLastTouchY = 0;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                this.currentDragImage = null;
                this.currentDragText = null;
                this.rotating = false;
                this.scaling = false;
                this.mLastTouchX = 0;
                this.mLastTouchY = 0;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The index of the lifting pointer sits in the action bits; shifting it down
                // gives, for example, 1 for the second finger.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                // When the lifted finger was the one being followed, the other of the first two
                // pointers takes over, so the drag continues without a jump in pointer id.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // Returning true keeps the move and up events of this gesture coming to the view.
        return true;
    }

    /**
     * This returns null outside a press-and-drag, and also after a scale or rotate step has
     * cleared the drag target.
     */
    public DragImage getCurrentDragImage() {
        return this.currentDragImage;
    }

    /**
     * Listener for rotation events, handles rotating of the image
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            rotating = true;
            return super.onRotateBegin(detector);
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
            rotating = false;
        }

        /**
         * An event whose detector time delta is below SCALE_TIME_MS is rejected with false, which
         * thins out rotate updates.
         */
        @Override
        public boolean onRotate(RotateGestureDetector detector) {

            //throttle animation
            if (detector.getTimeDelta() < DragLayout.SCALE_TIME_MS)
                return false;

            // Clearing the drag targets stops a twisted item from also being dragged by leftover
            // move events.
            currentDragImage = null;
            currentDragText = null;
            boolean handled = false;

            // With nothing selected, the active layer's current image becomes the selection and
            // the rotation target.
            if (currentImage == null)
                currentImage = getActiveLayerCurrentImage();

            if (currentImage != null && currentImage.isRotatable()) {

                if (DragLayout.this.currentRotatingImage != currentImage)
                    DragLayout.this.currentRotatingImage = currentImage;

                // setAngle receives the detector's rotation delta for this event, not an absolute
                // angle.
                currentImage.setAngle(detector.getRotationDegreesDelta());
                DragLayout.this.requestLayout();
                DragLayout.this.invalidate();
                handled = true;

            }

            // A selected text rotates alongside a selected image; handled is true if either one
            // changed.
            if (currentText != null && currentText.isRotatable()) {
                currentText.setAngle(detector.getRotationDegreesDelta());
                DragLayout.this.requestLayout();
                DragLayout.this.invalidate();
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Scale listener, handles scaling of the current image target
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on to deliver onScale calls.
            scaling = true;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        /**
         * A time delta of 0 is allowed through, while any nonzero delta under SCALE_TIME_MS or a
         * factor under 0.01 rejects the event; for example, a delta of 12 is dropped.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {


            //throttle animation
            if ((detector.getTimeDelta() != 0 && detector.getTimeDelta() < DragLayout.SCALE_TIME_MS) || detector.getScaleFactor() < 0.01)
                return false;

            currentDragImage = null;
            currentDragText = null;

            boolean handled = false;

            if (currentImage == null)
                currentImage = getActiveLayerCurrentImage();

            if (currentImage != null && currentImage.isScalable()) {
                if (DragLayout.this.currentScaleImage != currentImage)
                    DragLayout.this.currentScaleImage = currentImage;
                // The factor is the span change since the previous event, for example 1.05 when
                // the fingers spread 5% further apart.
                currentImage.setScale(detector.getScaleFactor());
                DragLayout.this.requestLayout();
                DragLayout.this.invalidate();
                handled = true;
            }

            if (currentText != null && currentText.isScalable()) {
                currentText.setScale(detector.getScaleFactor());
                DragLayout.this.requestLayout();
                DragLayout.this.invalidate();
                handled = true;
            }

            return handled;
        }
    }


    /**
     * The scale and rotate listeners share this threshold when thinning their updates.
     */
    public static final int SCALE_TIME_MS = 30;

    /**
     * Gesture-detector callbacks: double-tap events go to the outside listener when one is set,
     * and a single tap up selects or deselects.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        public boolean onDoubleTapEvent(MotionEvent e) {
            return (doubleTapListener != null) ? doubleTapListener.onDoubleTapEvent(e) : super.onDoubleTapEvent(e);
        }

        public boolean onDoubleTap(MotionEvent e) {
            return (doubleTapListener != null) ? doubleTapListener.onDoubleTap(e) : super.onDoubleTap(e);
        }

        /**
         * A single tap repeats the press hit test, so a tap that needs no drag still selects and
         * raises the item.
         */
        public boolean onSingleTapUp(MotionEvent event) {


            boolean handled = false;

            final float x = event.getX();
            final float y = event.getY();
            final float adjustedX = x - getLeft() - getPaddingLeft();
            final float adjustedY = y - getTop() - getPaddingTop();

            //check if we've hit any images or text
            mLastTouchX = adjustedX;
            mLastTouchY = adjustedY;

            final DragImage dragObject = getDragObject((int) adjustedX, (int) adjustedY);
            if (dragObject != null)
            {
                handled = true;
                if (dragObject != currentImage) {
                    selectImage(dragObject);
                    moveToTop(dragObject, dragObject.getLayer());
                }
                else
                    selectImage(dragObject);
            } else {
                final DragText dragText = getDragText((int) adjustedX, (int) adjustedY);
                if (dragText != null)
                {
                    handled = true;
                    if (dragText != currentText) {
                        selectText(dragText);
                        moveToTop(dragText, dragText.getLayer());
                    }
                    else
                        selectText(dragText);
                } else {
                    // A tap on empty space clears the image and text selections unless a scale or
                    // rotate flag is set, and both flags are cleared afterward.
                    if (currentImage != null && !scaling && !rotating) {
                        selectImage(null);
                        DragLayout.this.invalidate();
                    }
                    if (currentText != null && !scaling && !rotating) {
                        selectText(null);
                        DragLayout.this.invalidate();
                    }
                    DragLayout.this.scaling = false;
                    DragLayout.this.rotating = false;
                }
            }

            // The result is true only when the tap hit an image or a text.
            return handled;

        }

    }
}
