/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;

/** A producer of video frames that GenericStream starts and stops. */
public abstract class VideoSource {
    /** Gets ready for this size, frame rate and rotation; false if it can't. */
    public abstract boolean create(int width, int height, int fps, int rotation);
    /** Starts writing frames into surfaceTexture. */
    public abstract void start(SurfaceTexture surfaceTexture);
    public abstract void stop();
    public abstract void release();
    public abstract boolean isRunning();
}
