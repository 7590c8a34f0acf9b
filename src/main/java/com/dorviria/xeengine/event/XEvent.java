package com.dorviria.xeengine.event;

/**
 * An event sent to the engine through XEDirector.sendEvent.
 */
public interface XEvent {
}
