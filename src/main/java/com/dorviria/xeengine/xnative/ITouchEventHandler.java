package com.dorviria.xeengine.xnative;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes Android touches for the engine, scaled either by the touched view's size or by given
 * coefficients.
 */
public interface ITouchEventHandler {
    void handleTouchEvent(MotionEvent event, View touchEventView);

    void handleTouchEvent(MotionEvent event, float scaleCoefficientX, float scaleCoefficientY);
}
