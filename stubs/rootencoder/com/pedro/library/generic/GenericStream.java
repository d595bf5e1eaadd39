/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.library.generic;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.VideoSource;

/**
 * A stream from a video and an audio source. prepare* accept only what a phone encoder would;
 * the preview is only tracked (nothing is drawn); the connection lives in StreamClient.
 */
public class GenericStream {
    private final ConnectChecker checker;
    private final MicrophoneSource audioSource;
    private final GlInterface glInterface = new GlInterface();
    private final StreamClient streamClient;
    private VideoSource videoSource;
    private SurfaceTexture surfaceTexture;
    private int width, height, fps, rotation;
    private volatile int videoBitrate, audioBitrate;
    private boolean videoPrepared, audioPrepared, onPreview, stereo;
    private int sampleRate;
    private volatile boolean streaming;

    public GenericStream(Context context, ConnectChecker connectChecker, VideoSource videoSource, MicrophoneSource audioSource) {
        this.checker = connectChecker;
        this.videoSource = videoSource;
        this.audioSource = audioSource;
        streamClient = new StreamClient(connectChecker, () -> videoBitrate + audioBitrate);
    }

    /** Refuses more than 1920x1080 pixels (a side above 1920) or more than 60 fps; keeps the old settings then. */
    public boolean prepareVideo(int width, int height, int bitrate, int fps, int iFrameInterval, int rotation) {
        if (width <= 0 || height <= 0 || bitrate <= 0 || fps <= 0 || fps > 60 || iFrameInterval < 0
                || Math.max(width, height) > 1920 || (long) width * height > 1920 * 1080) return false;
        if (!videoSource.create(width, height, fps, rotation)) return false;
        this.width = width; this.height = height; this.fps = fps; this.rotation = rotation;
        videoBitrate = bitrate;
        videoPrepared = true;
        return true;
    }

    /** AAC limits: 8-48 kHz, up to 320 kbps. */
    public boolean prepareAudio(int sampleRate, boolean isStereo, int bitrate) {
        if (sampleRate < 8000 || sampleRate > 48000 || bitrate <= 0 || bitrate > 320_000) return false;
        audioBitrate = bitrate;
        this.sampleRate = sampleRate; this.stereo = isStereo;
        audioPrepared = true;
        return true;
    }

    public void startPreview(SurfaceView view) {
        if (!videoPrepared) throw new IllegalStateException("prepareVideo first");
        if (onPreview) return;
        if (!videoSource.isRunning()) videoSource.start(texture());
        if (audioPrepared) audioSource.start(sampleRate, stereo);
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
        if (!streaming) { videoSource.stop(); audioSource.stop(); }
    }

    public boolean isOnPreview() { return onPreview; }

    /** Connects in the background; the result comes through ConnectChecker. */
    public void startStream(String url) {
        if (!videoPrepared || !audioPrepared) throw new IllegalStateException("prepareVideo and prepareAudio first");
        if (streaming) return;
        streaming = true;
        if (!videoSource.isRunning()) videoSource.start(texture());
        audioSource.start(sampleRate, stereo);
        streamClient.connect(url);
    }

    public void stopStream() {
        if (!streaming) return;
        streaming = false;
        streamClient.disconnect();
        if (!onPreview) { videoSource.stop(); audioSource.stop(); }
        checker.onDisconnect();
    }

    public boolean isStreaming() { return streaming; }

    public void setVideoBitrateOnFly(int bitrate) { videoBitrate = bitrate; }

    /** Swaps the video source; the new one gets the prepared settings and takes over if frames were flowing. */
    public void changeVideoSource(VideoSource source) {
        if (source == videoSource) return;
        if (!source.create(width, height, fps, rotation)) throw new IllegalArgumentException("video source can't use " + width + "x" + height + "@" + fps);
        boolean wasRunning = videoSource.isRunning();
        videoSource.stop();
        videoSource.release();
        videoSource = source;
        if (wasRunning) source.start(texture());
    }

    public GlInterface getGlInterface() { return glInterface; }

    public StreamClient getStreamClient() { return streamClient; }

    private SurfaceTexture texture() {
        if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
        return surfaceTexture;
    }
}
