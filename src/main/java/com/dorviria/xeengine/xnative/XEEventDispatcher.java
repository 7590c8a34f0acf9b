package com.dorviria.xeengine.xnative;

/**
 * Java side of the director's native event dispatcher.
 */
public final class XEEventDispatcher extends XEJNC {

    XEEventDispatcher(XEDirector xeDirector, long pointer) {
        super(xeDirector, pointer);
    }
}
