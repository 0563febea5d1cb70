// Stand-in for Grafika's OffscreenSurface (a pbuffer surface): only the members this app calls.
// No EGL or GL work is done.
package com.android.grafika.gles;

public final class OffscreenSurface {
    public OffscreenSurface(EglCore egl, int width, int height) {
    }

    public void makeCurrent() {
    }

    public void release() {
    }
}
