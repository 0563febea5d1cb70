// Stand-in for Grafika's EglCore (an EGL display and context): only the members this app calls.
// No EGL or GL work is done.
package com.android.grafika.gles;

import android.opengl.EGLContext;

public final class EglCore {
    // A context whose surfaces can feed a video encoder; the only flag this app passes.
    public static final int FLAG_RECORDABLE = 0x01;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
    }
}
