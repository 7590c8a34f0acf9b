/*
 * Feeds Android touch input and window queries to a native window object. The two public
 * handleTouchEvent overloads choose how coordinates are scaled: by a view whose size is compared
 * with the native window size, or by explicit coefficients. The private method they share copies
 * pointer ids and scaled coordinates into fresh arrays, then hands queue a runnable that passes
 * them to the native begin, move, end or cancel entry. The getters and the handleTouches* methods
 * instead call native code directly on the calling thread, returning 0 or false, or doing nothing,
 * while nativePointerIsNull reports true.
 */
package com.dorviria.xeengine.xnative;

import android.view.MotionEvent;
import android.view.View;

public final class XEWindow extends XEJNC implements ITouchEventHandler {

    public XEWindow(XEDirector xeDirector, long pointer) {
        super(xeDirector, pointer);
    }

    @Override
    public void handleTouchEvent(final MotionEvent event, final View touchEventView) {
        // Passing null coefficients makes the shared method derive the scale from touchEventView's
        // size against the window size.
        handleTouchEvent(event, touchEventView, null);
    }

    @Override
    public void handleTouchEvent(MotionEvent event, float scaleCoefficientX, float scaleCoefficientY) {
        // Explicit coefficients are checked first in the shared method, so no view is needed on
        // this path.
        ScaleCoefficient scaleCoefficient = new ScaleCoefficient(scaleCoefficientX, scaleCoefficientY);
        handleTouchEvent(event, null, scaleCoefficient);
    }

    private void handleTouchEvent(MotionEvent event, final View touchEventView, ScaleCoefficient scaleCoefficient) {
        final int pointerNumber;
        final int action = event.getActionMasked();
        // Pointer-down and pointer-up describe only the one finger that changed, so just that
        // pointer is reported; every other action reports all pointers now on screen. Example:
        // with two fingers down, a third finger gives ACTION_POINTER_DOWN and arrays of length 1,
        // while a later ACTION_MOVE gives arrays of length 3.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // OneByOne Case.
            pointerNumber = 1;
        } else {
            // AllAtOnce Case.
            pointerNumber = event.getPointerCount();
        }

        // The arrays are new for each event because the queued runnable reads them later, and a
        // shared buffer could be overwritten by the next event before that runnable runs.
        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];
        // Taken now, because release() clears the window's director before a queued event runs.
        final XEDirector director = getXEDirector();

        // Each case fills the arrays now, on the calling thread, because the MotionEvent may be
        // recycled once dispatch returns; only the native call is deferred through queue.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Coefficients win when both sources are given; when both are null the arrays keep
                // Java's default zero ids and coordinates.
                if (null != scaleCoefficient) {
                    convertAllTouchPointToArray(scaleCoefficient, event, pointerNumber, ids, xs, ys);
                } else if (null != touchEventView) {
                    convertAllTouchPointToArray(touchEventView, event, pointerNumber, ids, xs, ys);
                }
                queue(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesBegin(director.getPointer(), pointerNumber, ids, xs, ys);
                    }
                });
                break;
            // Cancel reports all current pointers, the same set that ACTION_DOWN and ACTION_UP
            // send.
            case MotionEvent.ACTION_CANCEL:
                if (null != scaleCoefficient) {
                    convertAllTouchPointToArray(scaleCoefficient, event, pointerNumber, ids, xs, ys);
                } else if (null != touchEventView) {
                    convertAllTouchPointToArray(touchEventView, event, pointerNumber, ids, xs, ys);
                }
                queue(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesCancel(director.getPointer(), pointerNumber, ids, xs, ys);
                    }
                });
                break;
            // ACTION_UP is the last finger lifting, so pointerNumber is normally 1 here.
            case MotionEvent.ACTION_UP:
                if (null != scaleCoefficient) {
                    convertAllTouchPointToArray(scaleCoefficient, event, pointerNumber, ids, xs, ys);
                } else if (null != touchEventView) {
                    convertAllTouchPointToArray(touchEventView, event, pointerNumber, ids, xs, ys);
                }
                queue(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesEnd(director.getPointer(), pointerNumber, ids, xs, ys);
                    }
                });
                break;
            // Only the latest sample of each pointer is sent; the historical samples batched into
            // a move event are not read.
            case MotionEvent.ACTION_MOVE:
                if (null != scaleCoefficient) {
                    convertAllTouchPointToArray(scaleCoefficient, event, pointerNumber, ids, xs, ys);
                } else if (null != touchEventView) {
                    convertAllTouchPointToArray(touchEventView, event, pointerNumber, ids, xs, ys);
                }
                queue(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesMove(director.getPointer(), pointerNumber, ids, xs, ys);
                    }
                });
                break;
            // A second or later finger going down is reported as a begin for that single pointer,
            // through the same native entry that ACTION_DOWN uses.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (null != scaleCoefficient) {
                    convertOneTouchPointToArray(scaleCoefficient, event, ids, xs, ys);
                } else if (null != touchEventView) {
                    convertOneTouchPointToArray(touchEventView, event, ids, xs, ys);
                }
                queue(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesBegin(director.getPointer(), pointerNumber, ids, xs, ys);
                    }
                });
                break;
            // A finger lifting while others stay down maps to the same end entry as ACTION_UP,
            // with only that pointer.
            case MotionEvent.ACTION_POINTER_UP:
                if (null != scaleCoefficient) {
                    convertOneTouchPointToArray(scaleCoefficient, event, ids, xs, ys);
                } else if (null != touchEventView) {
                    convertOneTouchPointToArray(touchEventView, event, ids, xs, ys);
                }
                queue(new Runnable() {
                    @Override
                    public void run() {
                        nativeHandleTouchesEnd(director.getPointer(), pointerNumber, ids, xs, ys);
                    }
                });
                break;
            // Other actions, such as hover or outside events, are ignored, and the arrays
            // allocated above are discarded.
            default:
                break;
        }
    }

    /**
     * The view-to-window scale is recomputed on every event, so a resized view or window takes
     * effect without any cached value.
     */
    private void convertOneTouchPointToArray(View view, MotionEvent event, int[] ids, float[] xs, float[] ys) {
        //scale
        ScaleCoefficient scaleCoefficient = scaleWithTouchView(view);

        // getActionIndex gives the array index of the pointer that changed; its id, not that
        // index, is what stays stable across events.
        int p = event.getActionIndex();
        ids[0] = event.getPointerId(p);
        xs[0] = event.getX(p) * scaleCoefficient.x;
        ys[0] = event.getY(p) * scaleCoefficient.y;
    }

    private void convertOneTouchPointToArray(ScaleCoefficient scaleCoefficient, MotionEvent event, int[] ids, float[] xs, float[] ys) {
        int p = event.getActionIndex();
        ids[0] = event.getPointerId(p);
        xs[0] = event.getX(p) * scaleCoefficient.x;
        ys[0] = event.getY(p) * scaleCoefficient.y;
    }

    private void convertAllTouchPointToArray(View view, MotionEvent event,
                                             int pointerNumber, int[] ids, float[] xs, float[] ys) {
        //scale
        ScaleCoefficient scaleCoefficient = scaleWithTouchView(view);

        // Index j follows the event's pointer order; ids[j] keeps each finger's identity, because
        // indices can shift when other fingers lift.
        for (int j = 0; j < pointerNumber; j++) {
            ids[j] = event.getPointerId(j);
            xs[j] = event.getX(j) * scaleCoefficient.x;
            ys[j] = event.getY(j) * scaleCoefficient.y;
        }
    }

    private void convertAllTouchPointToArray(ScaleCoefficient scaleCoefficient, MotionEvent event,
                                             int pointerNumber, int[] ids, float[] xs, float[] ys) {
        for (int j = 0; j < pointerNumber; j++) {
            ids[j] = event.getPointerId(j);
            xs[j] = event.getX(j) * scaleCoefficient.x;
            ys[j] = event.getY(j) * scaleCoefficient.y;
        }
    }

    /**
     * Maps view pixels to native window units with scale = window size / view size on each axis.
     * Example: window 1080x1920 and view 540x960 give 2.0 and 2.0, so a touch at (100, 50) becomes
     * (200, 100).
     */
    private ScaleCoefficient scaleWithTouchView(View touchEventView) {
        int windowWidth = this.getWidth();
        int windowHeight = this.getHeight();
        int viewHeight = touchEventView.getHeight();
        int viewWidth = touchEventView.getWidth();

        ScaleCoefficient scaleCoefficient = new ScaleCoefficient(1.0f, 1.0f);
        // Equal sizes keep 1.0 and skip the division. If only one axis differs, both are still
        // recomputed and the equal axis gives 1.0. A view of zero width or height makes the float
        // division give infinity or NaN.
        if (windowHeight != viewHeight || windowWidth != viewWidth) {
            scaleCoefficient.x = (float) windowWidth / viewWidth;
            scaleCoefficient.y = (float) windowHeight / viewHeight;
        }

        return scaleCoefficient;
    }

    /**
     * Returns the Window width.
     *
     * @return Window width
     */
    public int getWidth() {
        // Returns 0 while the native pointer is null; scaleWithTouchView then computes 0 /
        // viewWidth = 0, so every touch coordinate becomes 0.
        return nativePointerIsNull() ? 0 : nativeGetWidth(getPointer());
    }

    /**
     * Returns the Window height.
     *
     * @return Window height
     */
    public int getHeight() {
        return nativePointerIsNull() ? 0 : nativeGetHeight(getPointer());
    }

    /**
     * Checks if the window is in fullscreen mode or not.
     *
     * @return true is fullscreen mode, false otherwise.
     */
    public boolean isFullScreen() {
        // Returns false, not an exception, once the native object is gone; the mouse and scale
        // getters below return 0 in the same case.
        return nativePointerIsNull() ? false : nativeIsFullScreen(getPointer());
    }

    /**
     * Returns current mouse X position.
     *
     * @return Mouse X position
     */
    public int getMouseX() {
        return nativePointerIsNull() ? 0 : nativeGetMouseX(getPointer());
    }

    /**
     * Returns current mouse Y position.
     *
     * @return Mouse Y position
     */
    public int getMouseY() {
        return nativePointerIsNull() ? 0 : nativeGetMouseY(getPointer());
    }

    /**
     * Returns the scale factor in width.
     *
     * @return Scale factor in width
     */
    public float getScaleX() {
        return nativePointerIsNull() ? 0 : nativeGetScaleX(getPointer());
    }

    /**
     * Returns the scale factor in height.
     *
     * @return Scale factor in height
     */
    public float getScaleY() {
        return nativePointerIsNull() ? 0 : nativeGetScaleY(getPointer());
    }

    /**
     * Checks if point hits the window or not.
     *
     * @return true if hit, false otherwise
     */
    public boolean handleTouchHitTest(float xOnScreen, float yOnScreen) {
        // The null check is on this window's own pointer, but the native call receives the
        // director's pointer, as the touch entries below also do.
        return nativePointerIsNull() ? false : nativeHandleToucheHitTest(getXEDirector().getPointer(), xOnScreen, yOnScreen);
    }

    /**
     * Unlike handleTouchEvent, these call native code at once on the caller's thread and apply no
     * scaling; num and the arrays are passed through unchanged.
     */
    public void handleTouchesBegin(final int num, final int[] ids, final float[] xs, final float[] ys) {
        if (nativePointerIsNull()) {
            return;
        }
        nativeHandleTouchesBegin(getXEDirector().getPointer(), num, ids, xs, ys);
    }

    public void handleTouchesMove(final int num, final int[] ids, final float[] xs, final float[] ys) {
        if (nativePointerIsNull()) {
            return;
        }
        nativeHandleTouchesMove(getXEDirector().getPointer(), num, ids, xs, ys);
    }

    public void handleTouchesEnd(final int num, final int[] ids, final float[] xs, final float[] ys) {
        if (nativePointerIsNull()) {
            return;
        }
        nativeHandleTouchesEnd(getXEDirector().getPointer(), num, ids, xs, ys);
    }

    public void handleTouchesCancel(final int num, final int[] ids, final float[] xs, final float[] ys) {
        if (nativePointerIsNull()) {
            return;
        }
        nativeHandleTouchesCancel(getXEDirector().getPointer(), num, ids, xs, ys);
    }

    /**
     * The native getters take this window's pointer, while the touch and hit-test entries below
     * take the director's pointer.
     */
    private native int nativeGetWidth(long pointer);

    private native int nativeGetHeight(long pointer);

    private native boolean nativeIsFullScreen(long pointer);

    private native int nativeGetMouseX(long pointer);

    private native int nativeGetMouseY(long pointer);

    private native float nativeGetScaleX(long pointer);

    private native float nativeGetScaleY(long pointer);

    private native boolean nativeHandleToucheHitTest(long pointer, float xOnScreen, float yOnScreen);

    private native void nativeHandleTouchesBegin(long pointer, int num, int[] ids, float[] xs, float[] ys);

    private native void nativeHandleTouchesMove(long pointer, int num, int[] ids, float[] xs, float[] ys);

    private native void nativeHandleTouchesEnd(long pointer, int num, int[] ids, float[] xs, float[] ys);

    private native void nativeHandleTouchesCancel(long pointer, int num, int[] ids, float[] xs, float[] ys);

    /**
     * Mutable pair of per-axis multipliers; scaleWithTouchView overwrites its 1.0 defaults in
     * place.
     */
    private class ScaleCoefficient {
        private float x;
        private float y;

        ScaleCoefficient(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
