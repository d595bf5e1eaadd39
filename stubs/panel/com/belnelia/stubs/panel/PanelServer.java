/*
 * Stand-in for the streamer's web panel and the cloud sign-in server (not the real ones): one HTTP
 * server on 127.0.0.1 playing both, state in memory, written from the app's calls. It counts the
 * phone's stream bytes (TCP port for rtmp, UDP port for srt) and shows the rate as feeds.live.
 * Run: java -cp <classes>:<android-all jar, for org.json> com.belnelia.stubs.panel.PanelServer PORT
 * What a streamer, OBS or viewers do elsewhere: the public methods below, or the same as
 * `POST control/<action>` with a JSON body.
 */
package com.belnelia.stubs.panel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelServer {
    /** Answered as `{"error": message}` with status [code]. */
    public static class Err extends RuntimeException {
        public final int code;
        public Err(int code, String message) { super(message); this.code = code; }
    }

    public static final String CHANNEL = "yayinci";
    private static final String CLOSE = new String("close");
    private static final Pattern TO_OBS = Pattern.compile("api/guests/([^/]+)/to-obs"), CLIP = Pattern.compile("api/clips/([^/.]+)(?:\\.(jpg|mp4))?");
    private final HttpServer http;
    private final ServerSocket rtmp;
    private final DatagramSocket srt;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "panel-stub"); t.setDaemon(true); return t; });
    private final SecureRandom rnd = new SecureRandom();
    private final AtomicLong feedBytes = new AtomicLong();

    // All below guarded by this.
    private final Set<String> pairCodes = new HashSet<>(), loginCodes = new HashSet<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>(); // token -> device
    private final Map<BlockingQueue<String>, String> clients = new HashMap<>(); // event queue -> deviceId
    private final List<JSONObject> chat = new ArrayList<>(), clips = new ArrayList<>(), guests = new ArrayList<>(), sessions = new ArrayList<>();
    private final List<String> scenes = new ArrayList<>(List.of("CANLI", "DÜŞÜK", "BRB")), sources = new ArrayList<>(List.of("Telefon"));
    private final Map<String, double[]> feeds = new TreeMap<>(); // name -> {kbps, atMs, rttMs or -1}
    private final Map<String, Integer> follows = new HashMap<>(); // yyyy-MM-dd -> count
    private final JSONObject settings = o("scenes", o("live", "CANLI", "low", "DÜŞÜK", "brb", "BRB"),
        "cams", o("sources", List.of()), "features", o(), "switcher", o("enabled", true));
    private final JSONObject channelInfo = o("title", "IRL yayın", "category", "IRL"), statusByDevice = o();
    private boolean obsConnected, streaming, sos, kickConnected, liveWasOnline;
    private String scene = "CANLI", source = "Telefon", lastState, srtlaHost;
    private int srtlaPort, nextId, followers;
    private long streamStart, lastTick = System.currentTimeMillis();
    private double kbpsSum, kbpsN, pathRev;
    private Double viewers;
    private final Set<String> failing = new HashSet<>(); // "METHOD path" answered 503 once
    private JSONObject gps, lastFix, journey, session, override, lastStatus;

    /** Binds 127.0.0.1:[port] (0: any free port); the rtmp and srt ports are free ones. */
    public PanelServer(int port) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        rtmp = new ServerSocket(0, 50, lo);
        srt = new DatagramSocket(new InetSocketAddress(lo, 0));
    }

    public void start() {
        http.start();
        pool.execute(() -> {
            while (!rtmp.isClosed()) try {
                Socket c = rtmp.accept();
                pool.execute(() -> {
                    try (c; InputStream in = c.getInputStream()) {
                        byte[] b = new byte[65536];
                        for (int n; (n = in.read(b)) > 0; ) feedBytes.addAndGet(n);
                    } catch (IOException ignored) {}
                });
            } catch (IOException ignored) {}
        });
        pool.execute(() -> {
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            while (!srt.isClosed()) try { srt.receive(p); feedBytes.addAndGet(p.getLength()); } catch (IOException ignored) {}
        });
        pool.execute(() -> {
            try { while (true) { Thread.sleep(1000); tick(); } } catch (InterruptedException ignored) {}
        });
    }

    public void stop() {
        revokeStreams(null);
        http.stop(0);
        try { rtmp.close(); } catch (IOException ignored) {}
        srt.close();
        pool.shutdownNow();
    }

    public static void main(String[] a) throws Exception {
        PanelServer s = new PanelServer(Integer.parseInt(a[0]));
        s.start();
        System.out.println("panel " + s.url() + "  rtmp 127.0.0.1:" + s.rtmpPort() + "  srt 127.0.0.1:" + s.srtPort());
        System.out.println("pair link: " + s.pairCode().optString("link"));
        Thread.currentThread().join();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public int rtmpPort() { return rtmp.getLocalPort(); }
    public int srtPort() { return srt.getLocalPort(); }

    // MARK: control: what the streamer, OBS, viewers or the SRTLA receiver do

    /** A single-use pair code: {code, link}, link = `belnelia://pair?url=...&code=...`. */
    public synchronized JSONObject pairCode() {
        String c = code(pairCodes);
        return o("code", c, "link", "belnelia://pair?url=" + URLEncoder.encode(url(), UTF_8) + "&code=" + c);
    }

    /** A single-use cloud login code: {code, link}, link = `belnelia://login?code=...`. */
    public synchronized JSONObject loginCode() {
        String c = code(loginCodes);
        return o("code", c, "link", "belnelia://login?code=" + c);
    }

    /** OBS connects or disconnects (which also ends the stream). */
    public synchronized void obs(boolean connected) { if (!connected) stream(false); obsConnected = connected; changed(); }

    /** OBS's scene list; the current scene moves to the first one when it is gone. */
    public synchronized void scenes(List<String> names) {
        scenes.clear();
        scenes.addAll(names);
        if (!scenes.contains(scene)) scene = scenes.isEmpty() ? null : scenes.get(0);
        changed();
    }

    /** OBS starts or stops streaming (needs OBS); each on/off becomes a session of `api/stats`. */
    public synchronized void stream(boolean on) {
        if (on && !obsConnected) throw new Err(409, "OBS bağlı değil");
        if (on == streaming) return;
        long now = System.currentTimeMillis();
        streaming = on;
        if (on) {
            streamStart = now;
            kbpsSum = kbpsN = 0;
            session = o("start", now, "drops", 0, "peakViewers", viewers == null ? 0 : viewers.intValue(), "follows", 0, "avgKbps", 0);
        } else sessions.add(put(session, "end", now));
        changed();
    }

    /** Kick connection and viewer count (null: unknown). */
    public synchronized void kick(boolean connected, Double viewers) {
        kickConnected = connected;
        this.viewers = viewers;
        if (streaming && viewers != null && viewers > session.optInt("peakViewers")) put(session, "peakViewers", viewers.intValue());
        changed();
    }

    /** [n] new followers today. */
    public synchronized void follow(int n) {
        followers += n;
        follows.merge(LocalDate.now().toString(), n, Integer::sum);
        if (streaming) put(session, "follows", session.optInt("follows") + n);
    }

    /** A viewer's chat message; returns it as sent in the `chat` event. */
    public synchronized JSONObject chat(String user, String color, String text, String platform) {
        JSONObject m = o("id", "m" + (++nextId), "user", user, "color", color, "text", text, "platform", platform, "t", System.currentTimeMillis());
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

    /** state.journey as PanelState reads it, stops with lat/lon, plus `path` [[lat, lon]] (a new one raises pathRev). Null clears. */
    public synchronized void journey(JSONObject j) {
        if (j != null && (journey == null || !String.valueOf(j.opt("path")).equals(String.valueOf(journey.opt("path"))))) pathRev++;
        journey = j == null ? null : copy(j);
        changed();
    }

    /** Adds a clip {id, title, dur, t}, newest first in `api/clips`. */
    public synchronized JSONObject addClip(String title, double durSec) {
        clips.add(0, o("id", "c" + (++nextId), "title", title, "dur", durSec, "t", System.currentTimeMillis()));
        return copy(clips.get(0));
    }

    /** Revokes device [deviceId] (null: all) and closes its event streams; returns how many. */
    public synchronized int revoke(String deviceId) {
        int n = 0;
        for (JSONObject d : devices.values())
            if (deviceId == null || deviceId.equals(d.optString("deviceId"))) { put(d, "revoked", true); n++; }
        revokeStreams(deviceId);
        return n;
    }

    /** Closes every event stream without revoking, as a dropped connection does. */
    public void dropStreams() { revokeStreams(null); }

    private synchronized void revokeStreams(String dev) { clients.forEach((q, d) -> { if (dev == null || dev.equals(d)) q.add(CLOSE); }); }

    /** Overrides `app/config`: url, resolution, fps, bitrate (e.g. {"resolution": "3840x2160"}). Null clears. */
    public synchronized void target(JSONObject o) { override = o == null ? null : copy(o); }

    /** The next `METHOD path` request (e.g. "GET api/settings") fails with 503, as a dropped network would. */
    public synchronized void failOnce(String request) { failing.add(request); }

    /** Where `app/config?proto=srtla` points (the SRTLA receiver stand-in). */
    public synchronized void setSrtlaReceiver(String host, int port) { srtlaHost = host; srtlaPort = port; }

    /** A receiver hands in a feed's rate ("live" is the phone feed); online while reported within 2.5 s. */
    public void reportFeed(String name, double kbps) { reportFeed(name, kbps, -1); }

    public synchronized void reportFeed(String name, double kbps, double rttMs) { feeds.put(name, new double[] {kbps, System.currentTimeMillis(), rttMs}); changed(); }

    // Getters for tests (copies).
    public synchronized JSONObject state() { return copy(stateJson()); }
    public synchronized JSONObject settings() { return copy(settings); }
    /** The last `app/status` body of each device, with deviceId and t: {deviceId: {...}}. */
    public synchronized JSONObject status() { return copy(statusByDevice); }
    /** The newest `app/status` body with deviceId and t; null before the first. */
    public synchronized JSONObject lastStatus() { return lastStatus == null ? null : copy(lastStatus); }
    /** The newest `app/location` body as posted, with t; null before the first. */
    public synchronized JSONObject lastLocation() { return lastFix == null ? null : copy(lastFix); }
    /** [{deviceId, name, model, app, revoked}] */
    public synchronized JSONArray devices() { return arr(new ArrayList<>(devices.values())); }

    /** `POST control/<action>`: the methods above. */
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
            case "failOnce": failOnce(b.optString("request")); break;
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
            byte[] raw = x.getRequestBody().readAllBytes();
            JSONObject b = raw.length == 0 ? o() : parse(new String(raw, UTF_8));
            Object r;
            if (p.startsWith("control/")) r = control(p.substring(8), b);
            else if (p.equals("app/pair")) r = pair(b, pairCodes);
            else if (p.equals("api/app/login")) r = put(pair(b, loginCodes), "panelUrl", url());
            else if (p.equals("kick/login")) { // the page the browser shows after Kick sign-in: the app link
                reply(x, 200, "text/plain; charset=utf-8", loginCode().optString("link").getBytes(UTF_8));
                return;
            } else {
                JSONObject d = auth(x);
                if (p.equals("api/events")) { events(x, d.optString("deviceId")); return; }
                synchronized (this) {
                    r = api(d.optString("deviceId"), m, p, x.getRequestURI().getRawQuery(), b);
                    if (!(r instanceof byte[])) r = String.valueOf(r);
                }
                if (r instanceof byte[]) { reply(x, 200, p.endsWith(".jpg") ? "image/jpeg" : "video/mp4", (byte[]) r); return; }
            }
            json(x, 200, r);
        } catch (Err e) {
            json(x, e.code, o("error", e.getMessage()));
        } catch (Exception e) {
            json(x, 500, o("error", String.valueOf(e)));
        }
    }

    private Object api(String dev, String m, String p, String query, JSONObject b) {
        long now = System.currentTimeMillis();
        if (failing.remove(m + " " + p)) throw new Err(503, "Panel geçici olarak yanıt vermiyor");
        switch (m + " " + p) {
            case "GET api/settings": return settings;
            case "POST api/settings":
                merge(settings, b);
                emit("settings", settings.toString());
                changed();
                return settings;
            case "POST app/status":
                put(statusByDevice, dev, lastStatus = put(put(b, "t", now), "deviceId", dev));
                return o("ok", true);
            case "POST app/location": { // {lat, lon, speed (m/s)?, acc?, place?}
                double lat = b.optDouble("lat"), lon = b.optDouble("lon");
                if (Double.isNaN(lat) || Double.isNaN(lon)) throw new Err(400, "Konum eksik (lat, lon)");
                lastFix = put(copy(b), "t", now);
                gps = o("lat", lat, "lon", lon, "kmh", Math.round(b.optDouble("speed", 0) * 36) / 10.0, "acc", b.opt("acc"), "t", now,
                    "place", b.optString("place", String.format(Locale.US, "%.4f, %.4f", lat, lon)));
                changed();
                return o("ok", true);
            }
            case "GET app/config": return config(param(query, "proto", ""));
            case "POST api/scene":
                needObs();
                if (!scenes.contains(b.optString("name"))) throw new Err(404, "Sahne bulunamadı: " + b.optString("name"));
                scene = b.optString("name");
                changed();
                return o("ok", true, "scene", scene);
            case "POST api/sos": // SOS also turns privacy on (state.switcher.privacy = irl.sos)
                sos = b.has("on") ? b.optBoolean("on") : !sos;
                changed();
                return o("ok", true, "sos", sos);
            case "POST api/kickapi/chat":
                if (b.optString("text").isBlank()) throw new Err(400, "Mesaj boş");
                return chat(CHANNEL, "#53FC18", b.optString("text"), "kick");
            case "GET api/kickapi/channel":
            case "POST api/kickapi/channel":
                for (String k : List.of("title", "category")) if (b.has(k)) put(channelInfo, k, b.optString(k));
                return channelInfo;
            case "GET api/stats": return stats(Math.max(1, Math.min(365, Integer.parseInt(param(query, "days", "7")))), now);
            case "GET api/guests": return arr(guests);
            case "POST api/guests": return guest(b.optString("name"), b.optString("kind", "guest"), null);
            case "GET api/cams": {
                needObs();
                List<String> cams = new ArrayList<>(List.of("Telefon")); // the phone, then settings.cams.sources found in OBS
                for (String s : strings(settings.optJSONObject("cams").optJSONArray("sources"))) if (sources.contains(s) && !cams.contains(s)) cams.add(s);
                return o("cams", cams, "available", sources, "current", source);
            }
            case "POST api/cams": {
                needObs();
                String add = b.optString("add"), n = b.optString("name");
                if (b.has("name")) {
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
            String sc = b.optString("scene"), src = (guest.optString("kind").equals("camera") ? "Kamera: " : "Misafir: ") + guest.optString("name");
            if (!sc.isEmpty() && !scenes.contains(sc)) throw new Err(404, "Sahne bulunamadı: " + sc);
            if (!sources.contains(src)) sources.add(src);
            return o("ok", true, "source", src);
        }
        if (c.matches() && !m.equals("POST")) {
            JSONObject clip = find(clips, "id", c.group(1), "Klip bulunamadı");
            if (c.group(2) == null && m.equals("DELETE")) return o("ok", clips.remove(clip));
            if ("jpg".equals(c.group(2))) return image(c.group(1), "jpg", 160, 90, 16);
            if ("mp4".equals(c.group(2))) { // an `ftyp` box and an `mdat` box of 1 KB per clip second
                byte[] data = new byte[(int) Math.max(1, clip.optDouble("dur", 1)) * 1024];
                new Random(c.group(1).hashCode()).nextBytes(data);
                return ByteBuffer.allocate(28 + data.length).putInt(20).put("ftypisom".getBytes(UTF_8)).putInt(512).put("isom".getBytes(UTF_8))
                    .putInt(8 + data.length).put("mdat".getBytes(UTF_8)).put(data).array();
            }
        }
        throw new Err(404, "Bilinmeyen adres: " + m + " " + p);
    }

    private synchronized JSONObject auth(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        JSONObject d = h != null && h.startsWith("Bearer ") ? devices.get(h.substring(7).trim()) : null;
        if (d == null) throw new Err(401, "Bu telefon panele eşli değil");
        if (d.optBoolean("revoked")) throw new Err(401, "Panel bu telefonun bağlantısını kaldırdı");
        return d;
    }

    private synchronized JSONObject pair(JSONObject b, Set<String> codes) {
        if (!codes.remove(b.optString("code"))) throw new Err(400, "Kod geçersiz ya da kullanılmış");
        byte[] t = new byte[24];
        rnd.nextBytes(t);
        String token = HexFormat.of().formatHex(t), id = "d" + (++nextId);
        devices.put(token, o("deviceId", id, "name", b.optString("name"), "model", b.optString("model"), "app", b.optString("app"), "revoked", false));
        return o("token", token, "deviceId", id, "channel", CHANNEL);
    }

    private void events(HttpExchange x, String dev) throws IOException {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        synchronized (this) {
            q.add(event("state", stateJson().toString()));
            q.add(event("chatHistory", arr(chat).toString()));
            clients.put(q, dev);
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            for (String e; (e = q.poll(15, TimeUnit.SECONDS)) != CLOSE; ) { // a comment line every 15 s keeps it alive
                out.write((e == null ? ":\n\n" : e).getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            synchronized (this) { clients.remove(q); }
            x.close();
        }
    }

    // MARK: state

    private JSONObject stateJson() {
        long now = System.currentTimeMillis();
        JSONObject f = o(), j = journey == null ? null : put(copy(journey), "pathRev", pathRev), sw = settings.optJSONObject("switcher");
        for (Map.Entry<String, double[]> e : feeds.entrySet()) {
            boolean on = online(e.getKey(), now);
            double[] v = e.getValue();
            put(f, e.getKey(), o("online", on, "kbps", on ? Math.round(v[0]) : 0, "rttMs", on && v[2] >= 0 ? v[2] : null));
        }
        if (j != null) j.remove("path");
        return o("mainPath", "live",
            "obs", o("connected", obsConnected, "streaming", streaming, "scene", obsConnected ? scene : null,
                "scenes", obsConnected ? scenes : List.of(), "durationMs", streaming ? now - streamStart : 0),
            "switcher", o("privacy", sos, "enabled", sw != null && sw.optBoolean("enabled")),
            "kick", o("connected", kickConnected, "viewers", viewers),
            "feeds", f, "gps", gps, "irl", o("sos", sos), "journey", j);
    }

    /** Pushes `state` when it differs from the last one pushed. */
    private synchronized void changed() {
        String s = stateJson().toString();
        if (!s.equals(lastState)) emit("state", lastState = s);
    }

    private void emit(String name, String data) { for (BlockingQueue<String> q : clients.keySet()) q.add(event(name, data)); }

    private static String event(String name, String data) { return "event: " + name + "\ndata: " + data + "\n\n"; }

    private boolean online(String name, long now) {
        double[] v = feeds.get(name);
        return v != null && v[0] > 0 && now - v[1] < 2500;
    }

    /** Each second: the rtmp/srt byte count becomes feeds.live; the running session counts drops and kbps. */
    private synchronized void tick() {
        long now = System.currentTimeMillis(), b = feedBytes.getAndSet(0);
        if (b > 0) feeds.put("live", new double[] {b * 8 / Math.max(1.0, now - lastTick), now, -1});
        lastTick = now;
        boolean on = online("live", now);
        if (streaming && liveWasOnline && !on) put(session, "drops", session.optInt("drops") + 1);
        if (streaming && on) put(session, "avgKbps", Math.round((kbpsSum += feeds.get("live")[0]) / ++kbpsN));
        liveWasOnline = on;
        changed();
    }

    private JSONObject config(String proto) {
        String url;
        switch (proto) {
            case "": case "rtmp": url = "rtmp://127.0.0.1:" + rtmpPort() + "/live/" + CHANNEL; break;
            case "srt": url = "srt://127.0.0.1:" + srtPort(); break;
            case "srtla": url = "srtla://" + srtlaHost + ":" + srtlaPort; if (srtlaHost == null) throw new Err(503, "SRTLA alıcısı çalışmıyor"); break;
            default: throw new Err(400, "Bilinmeyen protokol: " + proto);
        }
        JSONObject v = o("resolution", "1920x1080", "fps", 30, "bitrate", 6_000_000), s = o("url", url, "video", v);
        if (override != null) for (String k : strings(override.names())) put(k.equals("url") ? s : v, k, override.opt(k));
        return o("settings", o("streams", List.of(s)));
    }

    private JSONObject stats(int n, long now) {
        List<JSONObject> days = new ArrayList<>(), all = new ArrayList<>(sessions), out = new ArrayList<>();
        for (LocalDate d = LocalDate.now().minusDays(n - 1); !d.isAfter(LocalDate.now()); d = d.plusDays(1))
            days.add(o("day", d.toString(), "follows", follows.getOrDefault(d.toString(), 0)));
        if (streaming) all.add(put(copy(session), "end", now));
        for (JSONObject s : all) if (s.optLong("start") > now - n * 86_400_000L) out.add(s);
        return o("days", days, "sessions", out, "followers", followers);
    }

    private JSONObject guest(String name, String kind, String brand) {
        if (name.isBlank()) throw new Err(400, "Ad gerekli");
        String id = "g" + (++nextId), path = kind + "-" + id, rtmpUrl = "rtmp://127.0.0.1:" + rtmpPort() + "/live/" + path;
        JSONObject g = o("id", id, "name", name.trim(), "kind", kind, "brand", brand, "path", path, "urls", o("rtmp", rtmpUrl),
            "qr", "data:image/png;base64," + Base64.getEncoder().encodeToString(qr(rtmpUrl)));
        guests.add(g);
        return g;
    }

    private void needObs() { if (!obsConnected) throw new Err(409, "OBS bağlı değil"); }

    private String code(Set<String> codes) {
        String c = String.format("%08d", rnd.nextInt(100_000_000));
        return codes.add(c) ? c : code(codes);
    }

    // MARK: helpers

    /** Cells seeded by [seed]: black/white for png, coloured for jpg. */
    private static byte[] image(String seed, String fmt, int w, int h, int cell) {
        int fg = fmt.equals("png") ? 0 : 0x203040 | seed.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            img.setRGB(x, y, new Random(seed.hashCode() * 31L + x / cell * 1000 + y / cell).nextBoolean() ? fg : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, fmt, out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    /** A real QR code of text, as PNG. */
    private static byte[] qr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 168, 168);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) { throw new IllegalStateException(e); }
    }

    private static String param(String query, String k, String def) {
        Matcher m = Pattern.compile("(?:^|&)" + k + "=([^&]*)").matcher(query == null ? "" : query);
        return m.find() ? URLDecoder.decode(m.group(1), UTF_8) : def;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value, String error) {
        for (JSONObject j : list) if (j.optString(key).equals(value)) return j;
        throw new Err(404, error);
    }

    private static void json(HttpExchange x, int code, Object body) throws IOException {
        reply(x, code, "application/json; charset=utf-8", String.valueOf(body).getBytes(UTF_8));
    }

    private static void reply(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** Deep merge: objects merge key by key, anything else replaces, JSON null removes. */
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

    private static JSONArray arr(List<JSONObject> l) {
        try { return new JSONArray(new JSONArray(l).toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    /** JSONObject.put without the checked exception; collections become arrays; null removes. */
    static JSONObject put(JSONObject j, String k, Object v) {
        try { j.put(k, v instanceof Collection ? new JSONArray((Collection<?>) v) : v); } catch (JSONException e) { throw new IllegalStateException(e); }
        return j;
    }

    static JSONObject copy(JSONObject j) { return parse(j.toString()); }

    static JSONObject parse(String s) {
        try { return new JSONObject(s); } catch (JSONException e) { throw new Err(400, "Bozuk JSON"); }
    }
}
