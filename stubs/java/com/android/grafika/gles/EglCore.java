// Stand-in for Grafika's EglCore (an EGL display and context): only the members this app calls.
// No EGL or GL work is done.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {
    // flags is a bit set; this app passes 1, a context whose surfaces can feed a video encoder.
    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
    }
}
