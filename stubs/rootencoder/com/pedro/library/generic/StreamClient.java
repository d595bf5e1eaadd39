/*
 * Stand-in for the RootEncoder library (com.pedro.*), written from the Belnelia app's calls;
 * not the real library. Only the members the app uses.
 */
package com.pedro.library.generic;

import com.pedro.common.ConnectChecker;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The connection: rtmp://host[:port]/... over TCP, srt://host:port over UDP, this machine only.
 * While connected it sends filler bytes at the stream's bitrate in 100 ms steps and reports the
 * measured rate once a second.
 */
public class StreamClient {
    private static final Pattern URL = Pattern.compile("^(\\w+)://(\\[[^\\]]+\\]|[^:/?#\\[]+)(?::(\\d+))?.*");
    private final ConnectChecker checker;
    private final IntSupplier bitrate;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StreamClient"); t.setDaemon(true); return t;
    });
    private String url;
    private int reTries, retriesLeft;
    private Link link;
    private ScheduledFuture<?> pendingRetry;

    StreamClient(ConnectChecker checker, IntSupplier bitrate) { this.checker = checker; this.bitrate = bitrate; }

    public synchronized void setReTries(int reTries) { this.reTries = reTries; retriesLeft = reTries; }

    /** Reconnects to the same url (or backupUrl) after delay ms while retries are left; false when none is scheduled. */
    public synchronized boolean reTry(long delay, String reason, String backupUrl) {
        if (url == null || retriesLeft <= 0) return false;
        retriesLeft--;
        if (link != null) link.close();
        String to = backupUrl != null ? backupUrl : url;
        pendingRetry = timer.schedule(() -> open(to), delay, TimeUnit.MILLISECONDS);
        return true;
    }

    /** True when unsent data is above percent of one second's worth. */
    public boolean hasCongestion(float percent) {
        Link l = link;
        return l != null && l.queued.get() > bitrate.getAsInt() / 8.0 * percent / 100.0;
    }

    synchronized void connect(String url) { this.url = url; retriesLeft = reTries; open(url); }

    synchronized void disconnect() {
        url = null;
        if (pendingRetry != null) pendingRetry.cancel(false);
        if (link != null) link.close();
        link = null;
    }

    private synchronized void open(String to) {
        if (url == null) return;
        link = new Link(to);
        link.start();
    }

    private final class Link extends Thread {
        final String url;
        final AtomicLong queued = new AtomicLong(), sent = new AtomicLong();
        volatile boolean open = true;
        volatile Socket tcp;
        volatile DatagramSocket udp;
        volatile ScheduledFuture<?> tick;
        int ticks;

        Link(String url) { super("StreamClient-link"); setDaemon(true); this.url = url; }

        @Override public void run() {
            try {
                Matcher m = URL.matcher(url);
                if (!m.matches()) throw new IOException("Endpoint malformed: " + url);
                boolean srt = m.group(1).equalsIgnoreCase("srt");
                if (!srt && !m.group(1).equalsIgnoreCase("rtmp")) throw new IOException("Unsupported protocol: " + m.group(1));
                int port = m.group(3) != null ? Integer.parseInt(m.group(3)) : srt ? -1 : 1935;
                if (port < 0) throw new IOException("Endpoint malformed, no port: " + url);
                InetAddress host = local(m.group(2));
                checker.onConnectionStarted(url);
                byte[] buf = new byte[srt ? 1316 : 16384];
                OutputStream out = null;
                if (srt) {
                    udp = new DatagramSocket();
                    udp.connect(host, port);
                    // A closed port answers the first datagram with ICMP, so the second one fails.
                    udp.send(new DatagramPacket(buf, buf.length));
                    Thread.sleep(50);
                    udp.send(new DatagramPacket(buf, buf.length));
                } else {
                    tcp = new Socket();
                    tcp.connect(new InetSocketAddress(host, port), 5000);
                    out = tcp.getOutputStream();
                }
                if (!open) return;
                checker.onConnectionSuccess();
                tick = timer.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
                while (open) {
                    int n = (int) Math.min(queued.get(), buf.length);
                    if (n <= 0) { LockSupport.parkNanos(50_000_000L); continue; }
                    if (srt) udp.send(new DatagramPacket(buf, n)); else out.write(buf, 0, n);
                    queued.addAndGet(-n);
                    sent.addAndGet(n);
                }
            } catch (Exception e) {
                if (open) { close(); checker.onConnectionFailed(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()); }
            } finally { close(); }
        }

        /** Adds 100 ms of data to the queue (keeping at most 3 s) and reports the rate every second. */
        private void tick() {
            if (!open) return;
            long step = bitrate.getAsInt() / 80L;
            queued.updateAndGet(q -> Math.min(q + step, step * 30));
            LockSupport.unpark(this);
            if (++ticks % 10 == 0) checker.onNewBitrate(sent.getAndSet(0) * 8);
        }

        void close() {
            open = false;
            if (tick != null) tick.cancel(false);
            try { if (tcp != null) tcp.close(); } catch (IOException ignored) {}
            if (udp != null) udp.close();
            LockSupport.unpark(this);
        }
    }

    /** Only loopback hosts: "localhost" or a loopback address literal; names are not looked up. */
    private static InetAddress local(String host) throws IOException {
        if (host.equalsIgnoreCase("localhost")) return InetAddress.getLoopbackAddress();
        InetAddress a = host.matches("[0-9.]+|\\[[0-9a-fA-F:.]+\\]") ? InetAddress.getByName(host) : null;
        if (a == null || !a.isLoopbackAddress()) throw new IOException("Only this machine can be reached: " + host);
        return a;
    }
}
