/*
 * Wraps EGL setup: start against a shared context, create, present and swap a surface, then tear
 * down.
 */
package com.dorviria.egl;

public interface IEgl {

    EglContextWrapper start(EglContextWrapper sharedContext);

    boolean createSurface(Object surface);

    void setPresentation(long presentationTimeNs);

    int swap();

    void destroySurface();
    void finish();
}
