package com.valdedex.effects_sdk;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two-finger rotation, the way ScaleGestureDetector detects pinches. The angle is that of
 * the line from the first to the second finger. Deltas are measured from the last event the
 * listener accepted (onRotate returned true), so throttled events add up.
 */
class RotateGestureDetector {

    interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private float prevAngle;
    private float currAngle;
    private long prevTime;
    private long currTime;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!inProgress) {
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                prevAngle = currAngle = angle(event);
                prevTime = currTime = event.getEventTime();
                inProgress = listener.onRotateBegin(this);
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    currAngle = angle(event);
                    currTime = event.getEventTime();
                    if (listener.onRotate(this)) {
                        prevAngle = currAngle;
                        prevTime = currTime;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onRotateEnd(this);
                inProgress = false;
                break;
        }
        return true;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Milliseconds between the last accepted event and the current one.
     */
    public long getTimeDelta() {
        return currTime - prevTime;
    }

    /**
     * Degrees from the last accepted angle to the current one, in -180..180. Turning the fingers
     * clockwise on screen gives a negative value.
     */
    public float getRotationDegreesDelta() {
        float delta = prevAngle - currAngle;
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta < -180f) {
            delta += 360f;
        }
        return delta;
    }

    private static float angle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
