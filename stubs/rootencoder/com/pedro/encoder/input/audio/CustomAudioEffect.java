/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.encoder.input.audio;

/** Gets every PCM buffer and returns the one to encode. */
public abstract class CustomAudioEffect {
    public abstract byte[] process(byte[] pcmBuffer);
}
