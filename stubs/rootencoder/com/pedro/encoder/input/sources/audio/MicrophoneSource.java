/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.encoder.input.sources.audio;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import com.pedro.encoder.input.audio.CustomAudioEffect;

/** Reads 16-bit PCM from the microphone while started; mute and volume apply before the effect sees it. */
public class MicrophoneSource {
    private volatile CustomAudioEffect effect;
    private AudioDeviceInfo preferredDevice;
    private volatile float volume = 1f;
    private volatile boolean muted;
    private volatile Thread reader;

    public void setAudioEffect(CustomAudioEffect effect) { this.effect = effect; }
    /** null leaves the input choice to the system. */
    public void setPreferredDevice(AudioDeviceInfo device) { preferredDevice = device; }
    public void setMicrophoneVolume(float volume) { this.volume = volume; }
    public void mute() { muted = true; }
    public void unMute() { muted = false; }

    /** Starts capturing; without the microphone permission nothing is read. */
    public synchronized void start(int sampleRate, boolean stereo) {
        if (reader != null) return;
        int channels = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, size);
            if (preferredDevice != null) record.setPreferredDevice(preferredDevice);
            record.startRecording();
        } catch (RuntimeException e) {
            return;
        }
        Thread t = new Thread(() -> {
            byte[] pcm = new byte[size];
            long bytesPerSecond = (long) sampleRate * (stereo ? 4 : 2), begin = System.nanoTime(), total = 0;
            while (reader == Thread.currentThread()) {
                int n = record.read(pcm, 0, pcm.length);
                // A microphone delivers in real time; keep that pace where read() does not block.
                long ahead = (total + Math.max(n, 0)) * 1000 / bytesPerSecond - (System.nanoTime() - begin) / 1_000_000;
                if (ahead > 0) try { Thread.sleep(ahead); } catch (InterruptedException ie) { break; }
                if (n <= 0) { try { Thread.sleep(10); } catch (InterruptedException ie) { break; } continue; }
                total += n;
                for (int i = 0; i + 1 < n; i += 2) {
                    int s = muted ? 0 : Math.round((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) * volume);
                    s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
                    pcm[i] = (byte) s; pcm[i + 1] = (byte) (s >> 8);
                }
                CustomAudioEffect e = effect;
                if (e != null) e.process(n == pcm.length ? pcm : java.util.Arrays.copyOf(pcm, n));
            }
            record.stop();
            record.release();
        }, "microphone");
        reader = t;
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() { reader = null; }
}
