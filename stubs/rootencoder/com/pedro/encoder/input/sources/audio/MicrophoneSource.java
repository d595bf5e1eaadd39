/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.encoder.input.sources.audio;

import android.media.AudioDeviceInfo;
import com.pedro.encoder.input.audio.CustomAudioEffect;

/** Microphone settings only; no audio is captured here. */
public class MicrophoneSource {
    private CustomAudioEffect effect;
    private AudioDeviceInfo preferredDevice;
    private float volume = 1f;
    private volatile boolean muted;

    public void setAudioEffect(CustomAudioEffect effect) { this.effect = effect; }
    /** null leaves the input choice to the system. */
    public void setPreferredDevice(AudioDeviceInfo device) { preferredDevice = device; }
    public void setMicrophoneVolume(float volume) { this.volume = volume; }
    public void mute() { muted = true; }
    public void unMute() { muted = false; }
}
