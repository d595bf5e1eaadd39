/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.library.util;

/** Steps the video bitrate down on congestion and back up toward the maximum when the link is clear. */
public class BitrateAdapter {
    public interface Listener { void onBitrateAdapted(int bitrate); }

    private static final int FLOOR = 300_000;
    private final Listener listener;
    private int maxBitrate, current;

    public BitrateAdapter(Listener listener) { this.listener = listener; }

    public synchronized void setMaxBitrate(int bitrate) { maxBitrate = bitrate; current = Math.min(current, bitrate); }

    /** Forgets the current level; the next adapt starts from the maximum. */
    public synchronized void reset() { current = 0; }

    /** Congested: -20%, not below the floor. Clear: +5%, not above the maximum. Reports changes only. */
    public synchronized void adaptBitrate(long actualBitrate, boolean hasCongestion) {
        int from = current > 0 ? current : maxBitrate;
        int to = hasCongestion ? Math.max(Math.min(FLOOR, maxBitrate), (int) (from * 0.8))
                : Math.min(maxBitrate, (int) (from * 1.05));
        current = to;
        if (to != from) listener.onBitrateAdapted(to);
    }
}
