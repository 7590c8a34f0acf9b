package com.dorviria.xeengine.event;

/**
 * A named piece of data for the engine's scripts.
 */
public class DataEvent implements XEvent {
    private final String mName;
    private final String mContent;

    public DataEvent(String name, String content) {
        mName = name;
        mContent = content;
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }
}
