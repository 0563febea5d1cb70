// Stand-in for Grafika's FullFrameRect (draws a texture over the viewport): only the members this
// app calls. No GL: texture ids are handed out from a counter, and drawing only keeps a copy of the
// texture matrix it was given (lastMatrix), so a test can read what would be drawn.
package com.android.grafika.gles;

import java.util.concurrent.atomic.AtomicInteger;

public final class FullFrameRect {
    private static final AtomicInteger nextTexture = new AtomicInteger(1);

    public FullFrameRect(Texture2dProgram program) {
    }

    public int createTextureObject() {
        return nextTexture.getAndIncrement();
    }

    public static volatile float[] lastMatrix;

    public void drawFrame(int textureId, float[] texMatrix) {
        lastMatrix = texMatrix.clone();
    }

    public void release(boolean doEglCleanup) {
    }
}
