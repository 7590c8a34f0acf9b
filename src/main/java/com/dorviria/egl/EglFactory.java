/*
 * Picks an IEgl implementation by platform API level, giving both the same config chooser, context
 * factory and window surface factory.
 */
package com.dorviria.egl;

import android.os.Build;

import com.dorviria.gl.GLThread;

public class EglFactory {

    public static IEgl create(GLThread.EGLConfigChooser configChooser,
                                 GLThread.EGLContextFactory eglContextFactory,
                                 GLThread.EGLWindowSurfaceFactory eglWindowSurfaceFactory) {

        // API 17 (JELLY_BEAN_MR1) and newer get Egl17Impl; older devices get EglImpl.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            return new Egl17Impl(configChooser,eglContextFactory,eglWindowSurfaceFactory);
        }
        return new EglImpl(configChooser,eglContextFactory,eglWindowSurfaceFactory);
    }
}
