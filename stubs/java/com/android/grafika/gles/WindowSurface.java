// Stand-in for Grafika's WindowSurface (an EGL surface over a Surface): only the members this app
// calls. No EGL or GL work is done, so nothing is drawn to the Surface.
package com.android.grafika.gles;

import android.view.Surface;

public final class WindowSurface {
    private final Surface surface;
    private final boolean releaseSurface;

    // releaseSurface: whether release() also releases the Surface.
    public WindowSurface(EglCore egl, Surface surface, boolean releaseSurface) {
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void makeCurrent() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void swapBuffers() {
    }

    public void release() {
        if (releaseSurface) {
            surface.release();
        }
    }
}
