// Stand-in for Grafika's Texture2dProgram (a GL program drawing a texture): only the members this
// app uses. No GL program is built.
package com.android.grafika.gles;

public final class Texture2dProgram {
    public enum ProgramType { TEXTURE_EXT }

    public Texture2dProgram(ProgramType programType) {
    }
}
