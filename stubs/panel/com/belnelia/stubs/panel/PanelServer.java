/*
 * Stand-in for the streamer's web panel and for the cloud sign-in server (not the real ones): one
 * local HTTP server on 127.0.0.1 that plays both, all state in memory, written from the app's calls.
 * It also takes the phone's stream data (TCP port for rtmp, UDP port for srt), counts the bytes and
 * shows the rate as the phone feed ("feeds.live") in its state.
 *
 * Run: java -cp <classes>:<android-all jar (org.json)> com.belnelia.stubs.panel.PanelServer PORT [RTMP_PORT SRT_PORT]
 * What a streamer or viewers would do elsewhere comes through the Java methods below or, the same,
 * `POST control/<action>` with a JSON body (no token; see control()).
 * Guest "qr" images are patterns drawn from the address, not scannable QR codes.
 */
package com.belnelia.stubs.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelServer {
    /** An error answered as `{"error": message}` with [code]. */
    public static class Err extends RuntimeException {
        public final int code;
        public Err(int code, String message) { super(message); this.code = code; }
    }

    static class Sse { final String dev; final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>(); Sse(String d) { dev = d; } }

    public static final String CHANNEL = "yayinci";
    private static final String CLOSE = new String("close");
    private static final Pattern TO_OBS = Pattern.compile("api/guests/([^/]+)/to-obs"), CLIP = Pattern.compile("api/clips/([^/.]+)(?:\\.(jpg|mp4))?");
    private final HttpServer http;
    private final ServerSocket rtmp;
    private final DatagramSocket srt;
    private final ThreadFactory daemon = r -> { Thread t = new Thread(r, "panel-stub"); t.setDaemon(true); return t; };
    private final ExecutorService pool = Executors.newCachedThreadPool(daemon);
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(daemon);
    private final SecureRandom rnd = new SecureRandom();
    private final AtomicLong feedBytes = new AtomicLong();
    private final Set<Socket> feedSockets = ConcurrentHashMap.newKeySet();

    // All below guarded by this.
    private final Set<String> pairCodes = new HashSet<>(), loginCodes = new HashSet<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();   // token -> device
    private final List<Sse> clients = new ArrayList<>();
    private final List<JSONObject> chat = new ArrayList<>(), clips = new ArrayList<>(), guests = new ArrayList<>(), sessions = new ArrayList<>();
    private final List<String> scenes = new ArrayList<>(List.of("CANLI", "DÜŞÜK", "BRB")), sources = new ArrayList<>(List.of("Telefon"));
    private final Map<String, double[]> feeds = new TreeMap<>();            // name -> {kbps, atMs, rttMs or -1}
    private final Map<String, Integer> follows = new HashMap<>();           // yyyy-MM-dd -> follows
    private final JSONObject settings = o("scenes", o("live", "CANLI", "low", "DÜŞÜK", "brb", "BRB"),
        "cams", o("sources", List.of()), "features", o(), "switcher", o("enabled", true));
    private final JSONObject channelInfo = o("title", "IRL yayın", "category", "IRL");
    private final JSONObject statusByDevice = new JSONObject();
    private boolean obsConnected, streaming, sos, privacy, kickConnected, liveWasOnline;
    private String scene = "CANLI", source = "Telefon", lastState, srtlaHost;
    private int srtlaPort, nextId, followers;
    private long streamStart, lastTick = System.currentTimeMillis();
    private double kbpsSum, kbpsN, pathRev;
    private Double viewers;
    private JSONObject gps, lastFix, journey, session, override, lastStatus;

    public PanelServer(int port) throws IOException { this(port, 0, 0); }

    public PanelServer(int port, int rtmpPort, int srtPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        rtmp = new ServerSocket(rtmpPort, 50, lo);
        srt = new DatagramSocket(new InetSocketAddress(lo, srtPort));
    }

    public void start() {
        http.start();
        pool.execute(() -> {
            while (!rtmp.isClosed()) try {
                Socket c = rtmp.accept();
                feedSockets.add(c);
                pool.execute(() -> {
                    try (c; InputStream in = c.getInputStream()) {
                        byte[] b = new byte[65536];
                        for (int n; (n = in.read(b)) > 0; ) feedBytes.addAndGet(n);
                    } catch (IOException ignored) {
                    } finally { feedSockets.remove(c); }
                });
            } catch (IOException ignored) {}
        });
        pool.execute(() -> {
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            while (!srt.isClosed()) try { srt.receive(p); feedBytes.addAndGet(p.getLength()); } catch (IOException ignored) {}
        });
        ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        synchronized (this) { for (Sse c : clients) c.q.add(CLOSE); }
        http.stop(0);
        try { rtmp.close(); } catch (IOException ignored) {}
        srt.close();
        for (Socket s : feedSockets) try { s.close(); } catch (IOException ignored) {}
        ticker.shutdownNow();
        pool.shutdownNow();
    }

    public static void main(String[] a) throws Exception {
        PanelServer s = a.length > 2 ? new PanelServer(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]))
            : new PanelServer(Integer.parseInt(a[0]));
        s.start();
        System.out.println("panel " + s.url() + "  rtmp 127.0.0.1:" + s.rtmpPort() + "  srt 127.0.0.1:" + s.srtPort());
        System.out.println("pair link: " + s.pairCode().optString("link"));
        Thread.currentThread().join();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public int port() { return http.getAddress().getPort(); }
    public int rtmpPort() { return rtmp.getLocalPort(); }
    public int srtPort() { return srt.getLocalPort(); }

    // MARK: control (what the streamer, viewers, OBS or the SRTLA receiver do)

    /** A single-use pair code: {code, link} with link `belnelia://pair?url=...&code=...`. */
    public synchronized JSONObject pairCode() {
        String c = code(pairCodes);
        return o("code", c, "link", "belnelia://pair?url=" + URLEncoder.encode(url(), StandardCharsets.UTF_8) + "&code=" + c);
    }

    /** A single-use cloud login code: {code, link} with link `belnelia://login?code=...`. */
    public synchronized JSONObject loginCode() {
        String c = code(loginCodes);
        return o("code", c, "link", "belnelia://login?code=" + c);
    }

    /** OBS connects or disconnects (a disconnect also ends the stream). */
    public synchronized void obs(boolean connected) {
        if (!connected && streaming) stream(false);
        obsConnected = connected;
        changed();
    }

    /** OBS's scene list; the current scene moves to the first one if it is gone. */
    public synchronized void scenes(List<String> names) {
        scenes.clear();
        scenes.addAll(names);
        if (!scenes.contains(scene)) scene = scenes.isEmpty() ? null : scenes.get(0);
        changed();
    }

    /** OBS starts or stops streaming; each on/off becomes a session in `api/stats`. Needs OBS. */
    public synchronized void stream(boolean on) {
        if (on && !obsConnected) throw new Err(409, "OBS bağlı değil");
        if (on == streaming) return;
        long now = System.currentTimeMillis();
        streaming = on;
        if (on) {
            streamStart = now;
            kbpsSum = kbpsN = 0;
            session = o("start", now, "drops", 0, "peakViewers", viewers == null ? 0 : viewers.intValue(), "follows", 0, "subs", 0, "gifts", 0, "avgKbps", 0);
        } else {
            sessions.add(put(session, "end", now));
            session = null;
        }
        changed();
    }

    /** Kick connection and viewer count (null: unknown). */
    public synchronized void kick(boolean connected, Double viewers) {
        kickConnected = connected;
        this.viewers = viewers;
        if (session != null && viewers != null && viewers > session.optInt("peakViewers")) put(session, "peakViewers", viewers.intValue());
        changed();
    }

    /** [n] new followers today (stats days, followers, the running session). */
    public synchronized void follow(int n) {
        followers += n;
        follows.merge(LocalDate.now().toString(), n, Integer::sum);
        if (session != null) put(session, "follows", session.optInt("follows") + n);
    }

    /** A viewer's chat message; returns it as sent in the `chat` event. */
    public synchronized JSONObject chat(String user, String color, String text, String platform) {
        JSONObject m = o("id", "m" + (++nextId), "user", user, "color", color, "text", text, "platform", platform,
            "uid", user == null ? null : user.toLowerCase(Locale.ROOT), "t", System.currentTimeMillis());
        chat.add(m);
        if (chat.size() > 300) chat.remove(0);
        emit("chat", m.toString());
        return copy(m);
    }

    /** Deletes a chat message (event `chatDelete`); false when there is none with [id]. */
    public synchronized boolean deleteChat(String id) {
        if (!chat.removeIf(m -> m.optString("id").equals(id))) return false;
        emit("chatDelete", JSONObject.quote(id));
        return true;
    }

    /**
     * Sets the journey as state.journey reads it (final/name, start, km, left, totalLeftKm, etaFinal,
     * pct, arrived, hidden, stops [{name, lat, lon, done, current}], turn {arrow, text, name, m, km})
     * plus `path` [[lat, lon], ...] served by `api/journey/path`. A new path raises pathRev. Null clears.
     */
    public synchronized void journey(JSONObject j) {
        if (j != null && (journey == null || !String.valueOf(j.opt("path")).equals(String.valueOf(journey.opt("path"))))) pathRev++;
        journey = j == null ? null : copy(j);
        changed();
    }

    /** Adds a clip {id, title, dur, t} (newest first in `api/clips`). */
    public synchronized JSONObject addClip(String title, double durSec) {
        JSONObject c = o("id", "c" + (++nextId), "title", title, "dur", durSec, "t", System.currentTimeMillis());
        clips.add(0, c);
        return copy(c);
    }

    /** Revokes the device [deviceId] (null: every device) and closes its event streams; returns how many. */
    public synchronized int revoke(String deviceId) {
        int n = 0;
        for (JSONObject d : devices.values())
            if (deviceId == null || deviceId.equals(d.optString("deviceId"))) { put(d, "revoked", true); n++; }
        for (Sse c : clients)
            if (deviceId == null || deviceId.equals(c.dev)) c.q.add(CLOSE);
        return n;
    }

    /**
     * Overrides what `app/config` answers: keys url, resolution, fps, bitrate (e.g. {"resolution":
     * "3840x2160"} or {"url": "rtmp://127.0.0.1:1/live/x"}). Null clears.
     */
    public synchronized void target(JSONObject o) { override = o == null ? null : copy(o); }

    /** Where `app/config?proto=srtla` points (the SRTLA receiver stand-in). */
    public synchronized void setSrtlaReceiver(String host, int port) { srtlaHost = host; srtlaPort = port; }

    /** A receiver hands in a feed rate (name "live" is the phone feed); call about once a second. */
    public void reportFeed(String name, double kbps) { reportFeed(name, kbps, -1); }

    public synchronized void reportFeed(String name, double kbps, double rttMs) {
        feeds.put(name, new double[] {kbps, System.currentTimeMillis(), rttMs});
        changed();
    }

    // Getters for tests (copies).
    public synchronized JSONObject state() { return stateJson(); }
    public synchronized JSONObject settings() { return copy(settings); }
    /** Last `app/status` body per deviceId, each with "t" (ms). */
    public synchronized JSONObject status() { return copy(statusByDevice); }
    /** The newest `app/status` body of any device, with deviceId and t; null before the first. */
    public synchronized JSONObject lastStatus() { return lastStatus == null ? null : copy(lastStatus); }
    /** The newest `app/location` body as posted, with t; null before the first. */
    public synchronized JSONObject lastLocation() { return lastFix == null ? null : copy(lastFix); }
    /** Paired devices: [{deviceId, name, model, app, revoked, via}]. */
    public synchronized JSONArray devices() { return arr(new ArrayList<>(devices.values())); }
    public synchronized JSONArray chatLog() { return arr(chat); }

    /** `POST control/<action>` with a JSON body; the same as the methods above. */
    public synchronized Object control(String a, JSONObject b) {
        switch (a) {
            case "pairCode": return pairCode();
            case "loginCode": return loginCode();
            case "obs": obs(b.optBoolean("connected", true)); break;
            case "scenes": scenes(strings(b.optJSONArray("scenes"))); break;
            case "stream": stream(b.optBoolean("on", true)); break;
            case "kick": kick(b.optBoolean("connected", true), b.has("viewers") ? b.optDouble("viewers") : null); break;
            case "follow": follow(b.optInt("n", 1)); break;
            case "chat": return chat(b.optString("user", "izleyici"), b.optString("color", "#53FC18"), b.optString("text"), b.optString("platform", "kick"));
            case "chatDelete": return o("deleted", deleteChat(b.optString("id")));
            case "journey": journey(b.length() == 0 ? null : b); break;
            case "clip": return addClip(b.optString("title", "Klip"), b.optDouble("dur", 30));
            case "revoke": return o("revoked", revoke(b.optString("deviceId", null)));
            case "target": target(b.length() == 0 ? null : b); break;
            case "srtla": setSrtlaReceiver(b.optString("host", "127.0.0.1"), b.optInt("port")); break;
            case "feed": reportFeed(b.optString("name", "live"), b.optDouble("kbps", 0), b.optDouble("rttMs", -1)); break;
            case "state": return state();
            case "settings": return settings();
            case "status": return status();
            case "location": return lastLocation();
            case "devices": return devices();
            default: throw new Err(404, "Bilinmeyen komut: " + a);
        }
        return o("ok", true);
    }

    // MARK: HTTP

    private void serve(HttpExchange x) throws IOException {
        try {
            String p = x.getRequestURI().getPath().replaceAll("^/+|/+$", ""), m = x.getRequestMethod();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            byte[] raw = x.getRequestBody().readAllBytes();
            JSONObject b = raw.length == 0 ? new JSONObject() : parse(new String(raw, StandardCharsets.UTF_8));
            if (p.startsWith("control/")) { reply(x, 200, "application/json", String.valueOf(control(p.substring(8), b))); return; }
            if (p.equals("app/pair")) { reply(x, 200, "application/json", pair(b, pairCodes, "pair").toString()); return; }
            if (p.equals("api/app/login")) { reply(x, 200, "application/json", put(pair(b, loginCodes, "cloud"), "panelUrl", url()).toString()); return; }
            if (p.equals("kick/login")) {
                String link = loginCode().optString("link");
                reply(x, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Kick giriş</title>"
                    + "<p>Giriş tamam, uygulamaya dön: <a href=\"" + link + "\">" + link + "</a></p>");
                return;
            }
            JSONObject d = auth(x);
            if (p.equals("api/events")) { events(x, d.optString("deviceId")); return; }
            Matcher c = CLIP.matcher(p);
            if (c.matches() && c.group(2) != null) {
                synchronized (this) { find(clips, "id", c.group(1), "Klip bulunamadı"); }
                byte[] data = c.group(2).equals("jpg") ? image(c.group(1), "jpg", 160, 90, 16) : mp4(c.group(1));
                x.getResponseHeaders().set("Content-Type", c.group(2).equals("jpg") ? "image/jpeg" : "video/mp4");
                x.sendResponseHeaders(200, data.length);
                x.getResponseBody().write(data);
                x.close();
                return;
            }
            String r;
            synchronized (this) { r = String.valueOf(api(d.optString("deviceId"), m, p, q, b)); }
            reply(x, 200, "application/json", r);
        } catch (Err e) {
            reply(x, e.code, "application/json", o("error", e.getMessage()).toString());
        } catch (Exception e) {
            reply(x, 500, "application/json", o("error", String.valueOf(e)).toString());
        }
    }

    private Object api(String dev, String m, String p, Map<String, String> q, JSONObject b) {
        long now = System.currentTimeMillis();
        switch (m + " " + p) {
            case "GET api/settings": return copy(settings);
            case "POST api/settings":
                merge(settings, b);
                emit("settings", settings.toString());
                changed();
                return copy(settings);
            case "POST app/status":
                put(statusByDevice, dev, put(copy(b), "t", now));
                lastStatus = put(put(copy(b), "t", now), "deviceId", dev);
                return o("ok", true);
            case "POST app/location": fix(b, now); return o("ok", true);
            case "GET app/config": return config(q.getOrDefault("proto", ""));
            case "POST api/scene": {
                needObs();
                String n = b.optString("name");
                if (!scenes.contains(n)) throw new Err(404, "Sahne bulunamadı: " + n);
                scene = n;
                changed();
                return o("ok", true, "scene", n);
            }
            case "POST api/sos":
                sos = b.has("on") ? b.optBoolean("on") : !sos;
                privacy = sos;
                changed();
                return o("ok", true, "sos", sos);
            case "POST api/kickapi/chat":
                if (b.optString("text").isBlank()) throw new Err(400, "Mesaj boş");
                return chat(CHANNEL, "#53FC18", b.optString("text"), "kick");
            case "GET api/kickapi/channel": return copy(channelInfo);
            case "POST api/kickapi/channel":
                for (String k : List.of("title", "category")) if (b.has(k)) put(channelInfo, k, b.optString(k));
                return copy(channelInfo);
            case "GET api/stats": return stats(Math.max(1, Math.min(365, Integer.parseInt(q.getOrDefault("days", "7")))), now);
            case "GET api/guests": return arr(guests);
            case "POST api/guests": return guest(b.optString("name"), b.optString("kind", "guest"), null);
            case "GET api/cams": {
                needObs();
                List<String> cams = new ArrayList<>(List.of("Telefon"));
                for (String s : strings(settings.optJSONObject("cams") == null ? null : settings.optJSONObject("cams").optJSONArray("sources")))
                    if (sources.contains(s) && !cams.contains(s)) cams.add(s);
                return o("cams", cams, "available", sources, "current", source);
            }
            case "POST api/cams": {
                needObs();
                String add = b.optString("add");
                if (b.has("name")) {
                    String n = b.optString("name");
                    if (!sources.contains(n)) throw new Err(404, "OBS'te böyle bir kaynak yok: " + n);
                    source = n;
                    return o("ok", true, "current", n);
                }
                if (b.has("path")) {
                    find(guests, "path", b.optString("path"), "Kamera bulunamadı");
                    if (add.isBlank()) throw new Err(400, "Kaynak adı gerekli");
                    if (!sources.contains(add)) sources.add(add);
                    return o("ok", true, "source", add);
                }
                if (b.has("brand")) return guest(add.isBlank() ? b.optString("brand") + " kamera" : add, "camera", b.optString("brand"));
                throw new Err(400, "Eksik alan: name, add+path ya da add+brand");
            }
            case "GET api/clips": return arr(clips);
            case "GET api/journey/path":
                if (journey == null) throw new Err(404, "Rota yok");
                return o("path", journey.opt("path"), "stops", journey.opt("stops"));
        }
        Matcher g = TO_OBS.matcher(p), c = CLIP.matcher(p);
        if (m.equals("POST") && g.matches()) {
            needObs();
            JSONObject guest = find(guests, "id", g.group(1), "Misafir bulunamadı");
            String sc = b.optString("scene");
            if (!sc.isEmpty() && !scenes.contains(sc)) throw new Err(404, "Sahne bulunamadı: " + sc);
            String src = (guest.optString("kind").equals("camera") ? "Kamera: " : "Misafir: ") + guest.optString("name");
            if (!sources.contains(src)) sources.add(src);
            return o("ok", true, "source", src);
        }
        if (m.equals("DELETE") && c.matches() && c.group(2) == null) {
            clips.remove(find(clips, "id", c.group(1), "Klip bulunamadı"));
            return o("ok", true);
        }
        throw new Err(404, "Bilinmeyen adres: " + m + " " + p);
    }

    private JSONObject auth(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        JSONObject d;
        synchronized (this) { d = h != null && h.startsWith("Bearer ") ? devices.get(h.substring(7).trim()) : null; }
        if (d == null) throw new Err(401, "Bu telefon panele eşli değil");
        if (d.optBoolean("revoked")) throw new Err(401, "Panel bu telefonun bağlantısını kaldırdı");
        return d;
    }

    private synchronized JSONObject pair(JSONObject b, Set<String> codes, String via) {
        if (!codes.remove(b.optString("code"))) throw new Err(400, "Kod geçersiz ya da kullanılmış");
        byte[] t = new byte[24];
        rnd.nextBytes(t);
        String token = HexFormat.of().formatHex(t), id = "d" + (++nextId);
        devices.put(token, o("deviceId", id, "name", b.optString("name"), "model", b.optString("model"), "app", b.optString("app"), "revoked", false, "via", via));
        return o("token", token, "deviceId", id, "channel", CHANNEL);
    }

    private void events(HttpExchange x, String dev) throws IOException {
        Sse s = new Sse(dev);
        synchronized (this) {
            s.q.add(event("state", stateJson().toString()));
            s.q.add(event("chatHistory", arr(chat).toString()));
            clients.add(s);
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            for (String e; (e = s.q.poll(15, TimeUnit.SECONDS)) != CLOSE; ) {
                out.write((e == null ? ":\n\n" : e).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            synchronized (this) { clients.remove(s); }
            x.close();
        }
    }

    // MARK: state

    private JSONObject stateJson() {
        long now = System.currentTimeMillis();
        JSONObject f = new JSONObject();
        for (Map.Entry<String, double[]> e : feeds.entrySet()) {
            double[] v = e.getValue();
            boolean on = online(e.getKey(), now);
            put(f, e.getKey(), o("online", on, "kbps", on ? Math.round(v[0]) : 0, "rttMs", on && v[2] >= 0 ? v[2] : null));
        }
        JSONObject j = null;
        if (journey != null) { j = copy(journey); j.remove("path"); put(j, "pathRev", pathRev); }
        JSONObject sw = settings.optJSONObject("switcher");
        return o("mainPath", "live",
            "obs", o("connected", obsConnected, "streaming", streaming, "scene", obsConnected ? scene : null,
                "scenes", obsConnected ? scenes : List.of(), "durationMs", streaming ? now - streamStart : 0),
            "switcher", o("privacy", privacy, "enabled", sw != null && sw.optBoolean("enabled")),
            "kick", o("connected", kickConnected, "viewers", viewers),
            "feeds", f, "gps", gps == null ? null : copy(gps), "irl", o("sos", sos), "journey", j);
    }

    /** Pushes `state` when it differs from the last one pushed. */
    private synchronized void changed() {
        String s = stateJson().toString();
        if (s.equals(lastState)) return;
        lastState = s;
        emit("state", s);
    }

    private void emit(String name, String data) { for (Sse c : clients) c.q.add(event(name, data)); }

    private static String event(String name, String data) { return "event: " + name + "\ndata: " + data + "\n\n"; }

    private boolean online(String name, long now) {
        double[] v = feeds.get(name);
        return v != null && v[0] > 0 && now - v[1] < 2500;
    }

    private void tick() {
        long now = System.currentTimeMillis(), b = feedBytes.getAndSet(0);
        synchronized (this) {
            double sec = Math.max(0.001, (now - lastTick) / 1000.0);
            lastTick = now;
            if (b > 0) feeds.put("live", new double[] {b * 8 / 1000.0 / sec, now, -1});
            boolean on = online("live", now);
            if (session != null) {
                if (liveWasOnline && !on) put(session, "drops", session.optInt("drops") + 1);
                if (on) { kbpsSum += feeds.get("live")[0]; kbpsN++; put(session, "avgKbps", Math.round(kbpsSum / kbpsN)); }
            }
            liveWasOnline = on;
            changed();
        }
    }

    private void fix(JSONObject b, long now) {
        double lat = b.optDouble("lat"), lon = b.optDouble("lon"), kmh = 0;
        if (Double.isNaN(lat) || Double.isNaN(lon)) throw new Err(400, "Konum eksik (lat, lon)");
        if (b.has("speed") && !b.isNull("speed")) kmh = b.optDouble("speed") * 3.6;
        else if (lastFix != null && now > lastFix.optLong("t")) {
            double p1 = Math.toRadians(lastFix.optDouble("lat")), p2 = Math.toRadians(lat), dl = Math.toRadians(lon - lastFix.optDouble("lon"));
            double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
            kmh = 2 * 6371 * Math.asin(Math.sqrt(h)) / ((now - lastFix.optLong("t")) / 3.6e6);
        }
        lastFix = put(copy(b), "t", now);
        gps = o("lat", lat, "lon", lon, "kmh", Math.round(kmh * 10) / 10.0, "acc", b.opt("acc"), "t", now,
            "place", b.optString("place", String.format(Locale.US, "%.4f, %.4f", lat, lon)));
        changed();
    }

    private JSONObject config(String proto) {
        String url;
        switch (proto) {
            case "": case "rtmp": url = "rtmp://127.0.0.1:" + rtmpPort() + "/live/" + CHANNEL; break;
            case "srt": url = "srt://127.0.0.1:" + srtPort(); break;
            case "srtla":
                if (srtlaHost == null) throw new Err(503, "SRTLA alıcısı çalışmıyor");
                url = "srtla://" + srtlaHost + ":" + srtlaPort;
                break;
            default: throw new Err(400, "Bilinmeyen protokol: " + proto);
        }
        JSONObject v = o("resolution", "1920x1080", "fps", 30, "bitrate", 6_000_000), s = o("url", url, "video", v);
        if (override != null) for (String k : strings(override.names())) put(k.equals("url") ? s : v, k, override.opt(k));
        return o("settings", o("streams", List.of(s)));
    }

    private JSONObject stats(int n, long now) {
        JSONArray days = new JSONArray();
        for (int i = n - 1; i >= 0; i--) {
            String d = LocalDate.now().minusDays(i).toString();
            days.put(o("day", d, "follows", follows.getOrDefault(d, 0)));
        }
        List<JSONObject> all = new ArrayList<>(sessions), out = new ArrayList<>();
        if (session != null) all.add(put(copy(session), "end", now));
        for (JSONObject s : all) if (s.optLong("start") > now - n * 86_400_000L) out.add(s);
        return o("days", days, "sessions", out, "followers", followers);
    }

    private JSONObject guest(String name, String kind, String brand) {
        if (name.isBlank()) throw new Err(400, "Ad gerekli");
        String id = "g" + (++nextId), path = kind + "-" + id, rtmpUrl = "rtmp://127.0.0.1:" + rtmpPort() + "/live/" + path;
        JSONObject g = o("id", id, "name", name.trim(), "kind", kind, "brand", brand, "path", path, "urls", o("rtmp", rtmpUrl),
            "qr", "data:image/png;base64," + Base64.getEncoder().encodeToString(image(rtmpUrl, "png", 168, 168, 8)));
        guests.add(g);
        return copy(g);
    }

    private void needObs() { if (!obsConnected) throw new Err(409, "OBS bağlı değil"); }

    private String code(Set<String> codes) {
        String c;
        do c = String.format("%08d", rnd.nextInt(100_000_000)); while (!codes.add(c));
        return c;
    }

    // MARK: helpers

    /** A cell pattern seeded by [seed]: black and white for png, coloured for jpg. */
    private static byte[] image(String seed, String fmt, int w, int h, int cell) {
        Random r = new Random(seed.hashCode());
        int fg = fmt.equals("png") ? 0 : 0x203040 | r.nextInt(0xffffff);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y += cell) for (int x = 0; x < w; x += cell) {
            int c = r.nextBoolean() ? fg : 0xffffff;
            for (int yy = y; yy < Math.min(h, y + cell); yy++) for (int xx = x; xx < Math.min(w, x + cell); xx++) img.setRGB(xx, yy, c);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, fmt, out); } catch (IOException e) { throw new RuntimeException(e); }
        return out.toByteArray();
    }

    /** An `ftyp` box and an `mdat` box of 1 KB per clip second. */
    private synchronized byte[] mp4(String id) {
        int n = (int) Math.max(1, find(clips, "id", id, "Klip bulunamadı").optDouble("dur", 1)) * 1024;
        ByteBuffer b = ByteBuffer.allocate(20 + 8 + n).putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
            .put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(8 + n).put("mdat".getBytes(StandardCharsets.US_ASCII));
        byte[] data = new byte[n];
        new Random(id.hashCode()).nextBytes(data);
        return b.put(data).array();
    }

    private static JSONObject find(List<JSONObject> list, String key, String value, String error) {
        for (JSONObject j : list) if (j.optString(key).equals(value)) return j;
        throw new Err(404, error);
    }

    private static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void merge(JSONObject dst, JSONObject src) {
        for (String k : strings(src.names())) {
            Object v = src.opt(k), d = dst.opt(k);
            if (v instanceof JSONObject && d instanceof JSONObject) merge((JSONObject) d, (JSONObject) v);
            else put(dst, k, v == JSONObject.NULL ? null : v);
        }
    }

    private static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    private static JSONArray arr(List<JSONObject> l) { return parseArr(new JSONArray(l).toString()); }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    /** JSONObject.put without the checked exception; collections become arrays, null removes. */
    static JSONObject put(JSONObject j, String k, Object v) {
        try { j.put(k, v instanceof Collection ? new JSONArray((Collection<?>) v) : v); } catch (JSONException e) { throw new RuntimeException(e); }
        return j;
    }

    static JSONObject copy(JSONObject j) { return parse(j.toString()); }

    static JSONObject parse(String s) {
        try { return new JSONObject(s); } catch (JSONException e) { throw new Err(400, "Bozuk JSON"); }
    }

    static JSONArray parseArr(String s) {
        try { return new JSONArray(s); } catch (JSONException e) { throw new Err(400, "Bozuk JSON"); }
    }
}
