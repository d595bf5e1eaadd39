/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.encoder.input.gl.render.filters;

import android.content.Context;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** A GL filter: subclasses build their program and draw over the previous texture. */
public abstract class BaseFilterRender {
    /** Full-screen quad, x,y,z then u,v per vertex. */
    protected FloatBuffer squareVertex;
    protected float[] MVPMatrix = identity();
    protected float[] STMatrix = identity();
    /** Output size in pixels. */
    protected int width, height;
    /** Texture holding the frame drawn so far. */
    protected int previousTexId;

    protected BaseFilterRender() {
        float[] quad = { -1f, -1f, 0f, 0f, 0f,  1f, -1f, 0f, 1f, 0f,  -1f, 1f, 0f, 0f, 1f,  1f, 1f, 0f, 1f, 1f };
        squareVertex = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        squareVertex.put(quad).position(0);
    }

    private static float[] identity() { return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }; }

    protected abstract void initGlFilter(Context context);
    protected abstract void drawFilter();
    protected abstract void disableResources();
    public abstract void release();
}
