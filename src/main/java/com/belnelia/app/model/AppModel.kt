/*
 * Keeps the phone paired with a panel and publishes the connection, panel state, scene names and
 * chat as Compose state. At startup it restores stored credentials and connects if they are
 * present. Connecting starts several loops together: an event stream that retries with backoff, a
 * status report sent every ten seconds, and a settings fetch. Unpairing cancels both loops, stops
 * location and streaming, and clears the stored credentials, so the next connect starts fresh.
 * Deep links, login, chat and raw request helpers all go through the single `client`, and each
 * fails or does nothing while that client is null.
 */
package com.belnelia.app.model

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belnelia.app.model.cams.DjiCamera
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uygulama çekirdeği. Bağlantı yaşam döngüsünü (eşleme → SSE → yeniden
 * bağlanma → iptal) ve panel durumunu yönetir.
 */
class AppModel(val context: Context) {

    /**
     * Persistent backing for the token, panel URL, channel and preferences; init reads it, and
     * paired and unpaired write it.
     */
    val store = Store(context)
    /**
     * SupervisorJob lets one child fail without cancelling the others. With Main.immediate, all
     * state writes happen on the main thread, and a launch made from the main thread starts at
     * once.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // — durum (Compose yeniden çizer: mutableState okumak çizimi yeniler) —
    var panelUrl by mutableStateOf<String?>(null)
        private set
    var channel by mutableStateOf<String?>(null)
        private set
    var client by mutableStateOf<PanelClient?>(null)
        private set
    var state by mutableStateOf<PanelState?>(null)
        private set
    var scenes by mutableStateOf(SceneNames("CANLI", "", ""))
        private set
    val chat = mutableStateListOf<ChatMessage>()
    var connected by mutableStateOf(false)
        internal set
    /**
     * Bumped on every "settings" event so observers can react even when the scene names did not
     * change.
     */
    var settingsRev by mutableIntStateOf(0)
        private set
    var connectionError by mutableStateOf<String?>(null)
        internal set
    var toast by mutableStateOf<Toast?>(null)
    var pairing by mutableStateOf(false)
        internal set
    /**
     * Pairing is judged only by the in-memory client, so clearing `client` in unpaired is what
     * makes the app unpaired.
     */
    val isPaired: Boolean get() = client != null

    // Telefondan yayın
    var phoneLive = false
    /**
     * Plain fields, not Compose state; the status loop reads them on each ten-second turn.
     */
    var phoneMuted = false
    var phoneTorch = false
    val isLive: Boolean get() = state?.streaming == true

    // — yardımcılar —
    val location = LocationTracker(this)
    val navVoice: NavVoice by lazy { NavVoice(context) }
    val health: HealthService by lazy { HealthService(context, scope) }
    val dji: DjiCamera by lazy { DjiCamera(context) }
    val heart = HeartRateMonitor(context, store)
    /**
     * Lazy, but unpaired reads it, so unpairing creates the engine if it does not exist yet.
     */
    val engine: StreamEngine by lazy { StreamEngine(context.applicationContext, this) }

    /**
     * Both jobs are kept so connect and unpaired can cancel earlier loops and never leave two
     * copies running.
     */
    private var statusJob: Job? = null
    private var eventsJob: Job? = null

    init {
        val url = store.panelUrl
        val tok = store.token
        // Both values are needed; if the PanelClient constructor throws, client stays null and no
        // connection is attempted.
        if (url != null && tok != null) {
            panelUrl = url
            channel = store.channel
            client = runCatching { PanelClient(url, tok) }.getOrNull()
        }
        if (isPaired) connect()
    }

    // MARK: bağlantı yaşam döngüsü

    internal fun paired(panel: String, r: PanelClient.Companion.PairResult) {
        // Credentials are saved before connecting so a restart can restore this pairing through
        // init.
        store.token = r.token
        store.panelUrl = panel
        store.channel = r.channel
        panelUrl = panel
        channel = r.channel
        client = PanelClient(panel, r.token)
        show("Panele bağlandı")
        connect()
    }

    /** Eşlemeyi kaldırır: her şeyi sıfırlar, [reason] varsa hata olarak gösterir. */
    fun unpair() = unpaired(null)

    fun unpaired(reason: String?) {
        // The jobs are cancelled first so the retry loop cannot reconnect while state is being
        // cleared.
        eventsJob?.cancel()
        eventsJob = null
        statusJob?.cancel()
        statusJob = null
        location.stop(context)
        if (engine.isLive() || engine.phase == StreamEngine.Phase.CONNECTING) engine.stop()
        store.token = null
        store.panelUrl = null
        client = null
        state = null
        chat.clear()
        connected = false
        if (reason != null) show(reason, true)
    }

    private fun connect() {
        // Does nothing when unpaired; the captured client `c` is used by both loops for their
        // whole lifetime.
        val c = client ?: return
        updateLocationRunning()
        heart.autoConnect()
        health.start()
        startStatusReports(c)
        scope.launch { loadSettings() }
        eventsJob?.cancel()
        eventsJob = scope.launch {
            // Retry wait starting value. Failures in a row wait 1, 2, 4 and 8 s, then 15 s for
            // each further failure.
            var delay = 1_000L
            while (isActive) {
                try {
                    listen(c)          // akış döndükçe hiç çıkmaz
                    delay = 1_000L
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so cancelling eventsJob ends the loop instead of
                    // counting as a retry.
                    throw e
                } catch (e: Exception) {
                    // Bağlı akış koptuysa bekleme yeniden 1 sn'den başlar.
                    if (connected) delay = 1_000L
                    connected = false
                    connectionError = e.message
                    // 401: panel bu aygıtı kaldırdı → sonsuz yeniden deneme
                    // yerine eşlemeyi bırak.
                    if ((e as? PanelError)?.status == 401) {
                        unpaired("Panel bu telefonun bağlantısını kaldırmış. Panelden yeni QR okut.")
                        return@launch
                    }
                }
                // Yeniden deneme arasında iptale açık bekleme (en çok 15 sn)
                delay(delay)
                delay = (delay * 2).coerceAtMost(15_000L)
            }
        }
    }

    /** Panel ayarlarından sahne adlarını çek; hata yok sayılır. */
    private suspend fun loadSettings() {
        val c = client ?: return
        // Any failure or missing `scenes` object leaves the current names unchanged. A missing
        // "live" key falls back to "CANLI", and a missing "low" or "brb" key falls back to an
        // empty string.
        val j = runCatching { c.getObj("api/settings") }.getOrNull() ?: return
        j.optJSONObject("scenes")?.let {
            scenes = SceneNames(
                it.optStringOrNull("live") ?: "CANLI",
                it.optStringOrNull("low") ?: "",
                it.optStringOrNull("brb") ?: "",
            )
        }
    }

    // MARK: SSE akışı

    private suspend fun listen(c: PanelClient) = withContext(Dispatchers.IO) {
        // The blocking stream read runs on IO; listenSse calls back into this model, for example
        // through handle(event, data).
        listenSse(c, this@AppModel)
    }

    internal fun handle(event: String, data: String) {
        when (event) {
            "state" -> (parseJson(data) as? JSONObject)?.let {
                // A payload that fails to parse is dropped and leaves the previous state in place.
                val s = runCatching { PanelState.parse(it) }.getOrNull() ?: return
                val wasLive = state?.streaming
                state = s
                navVoice.update(s.journey)
                // Location is re-evaluated only when the streaming flag changes; the first state
                // after null counts as a change.
                if (wasLive != s.streaming) updateLocationRunning()
            }
            "settings" -> { settingsRev++; scope.launch { loadSettings() } }
            "chat" -> (parseJson(data) as? JSONObject)?.let {
                chat.add(ChatMessage.parse(it))
                // Keeps the newest 300 messages; at 302 entries the range 0..2 is removed,
                // dropping the two oldest.
                if (chat.size > 300) chat.removeRange(0, chat.size - 300)
            }
            "chatHistory" -> (parseJson(data) as? JSONArray)?.let { a ->
                chat.clear()
                chat.addAll(a.objects().map { ChatMessage.parse(it) })
            }
            "chatDelete" -> {
                // When parseJson yields a value, its string form is the id; otherwise the trimmed
                // raw text is used.
                val id = parseJson(data)?.toString() ?: data.trim()
                chat.removeAll { it.id == id }
            }
        }
    }

    private fun startStatusReports(c: PanelClient) {
        statusJob?.cancel()
        statusJob = scope.launch {
            while (isActive) {
                // A fresh map is built on each turn, so values from one report never carry over
                // into the next.
                val snapshot = mutableMapOf<String, Any?>(
                    "heat" to heat(),
                    "live" to phoneLive,
                    "muted" to phoneMuted,
                    "torch" to phoneTorch,
                )
                // Nabız ve sağlık verileri
                health.report(snapshot, heart.freshBpm)
                // Battery keys are left out when the reading is unavailable.
                battery()?.let {
                    snapshot["battery"] = it.first
                    snapshot["charging"] = it.second
                }
                // Gönderim hatası yok sayılır; bir sonraki turda yeniden denenir.
                runCatching { c.post("app/status", snapshot) }
                delay(10_000)
            }
        }
    }

    // MARK: durum raporlama

    fun battery(): Pair<Int, Boolean>? {
        // A null receiver returns the last sticky battery broadcast without registering anything;
        // it is null when no such broadcast exists.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // Percent via integer division: level 37 with scale 50 gives 74, and 1 of 3 gives 33.
        return (level * 100 / scale) to charging
    }

    fun heat(): String {
        // The thermal status API only exists from Q on, so older devices always report "normal".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "normal"
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return when (pm.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_SEVERE,
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN,
            -> "cok-sicak"
            // Severe and every level above it map to "cok-sicak", moderate maps to "sicak", and
            // lighter levels map to "normal".
            PowerManager.THERMAL_STATUS_MODERATE -> "sicak"
            else -> "normal"
        }
    }

    // MARK: konum

    /** Konum takibini eşlemeye, yayın durumuna ve tercihe göre açar/kapatır. */
    fun updateLocationRunning() {
        // Location runs only while paired, and then either while live or when the user allows
        // sending it off-air.
        val wanted = isPaired && (isLive || sendLocationWhenNotLive)
        if (wanted) location.start(context) else location.stop(context)
    }

    val sendLocationWhenNotLive: Boolean
        get() = store.sendLocationWhenNotLive
    fun setSendLocationWhenNotLive(v: Boolean) { store.sendLocationWhenNotLive = v }

    // MARK: komutlar

    /** Komutu panele gönder; sonucu toast olarak gösterir. */
    fun run(label: String, path: String, body: Map<String, Any> = emptyMap()) {
        // Unpaired calls are silently dropped; runRequest gets the label for its toast.
        val c = client ?: return
        scope.launch { runRequest(c, path, body, this@AppModel, label) }
    }

    fun scene(name: String?) {
        // A null scene name sends nothing.
        name ?: return
        run(name, "api/scene", mapOf("name" to name))
    }

    /** Sohbete panel üzerinden mesaj gönder. Başarılıysa true. */
    suspend fun sendChat(text: String): Boolean {
        val c = client ?: return false
        // Blank text is rejected before any request, so whitespace is never sent.
        if (text.isBlank()) return false
        return try {
            c.post("api/kickapi/chat", mapOf("text" to text))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            show(e.message ?: "Gönderilemedi", true)
            false
        }
    }

    // MARK: ham panel istekleri

    /** Ham GET — panelin döndürdüğü JSON olduğu gibi. */
    suspend fun getJSON(path: String): Any {
        // Both a missing client and a null raw result throw the same "not connected" PanelError.
        val c = client ?: throw PanelError("Panele bağlı değil")
        return c.raw(path) ?: throw PanelError("Panele bağlı değil")
    }

    suspend fun delete(path: String) {
        // Does nothing when unpaired, with no error.
        client?.delete(path)
    }

    suspend fun post(path: String, body: Map<String, Any>): JSONObject {
        val c = client ?: throw PanelError("Panele bağlı değil")
        return c.post(path, body) ?: throw PanelError("Panele bağlı değil")
    }

    // MARK: eşleme

    suspend fun login(code: String): Boolean {
        // The finally block resets `pairing` on success, failure and cancellation alike.
        pairing = true
        return try {
            val (panel, result) = PanelClient.login(cloudUrl, code, deviceInfo)
            paired(panel, result)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            show(e.message ?: "Giriş yapılamadı", true)
            false
        } finally {
            pairing = false
        }
    }

    fun show(text: String, error: Boolean = false) {
        toast = Toast(text, error)
    }

    /** QR / derin bağlantıyı işle: belnelia://login ya da belnelia://pair
     *  (panel adresi yalnız https/http). */
    fun handle(link: String) {
        // Login links are checked first; any other link must be a pair link or it is rejected.
        val uri = runCatching { Uri.parse(link.trim()) }.getOrNull()
        if (uri != null && uri.scheme == "belnelia" && uri.host == "login") {
            val code = uri.getQueryParameter("code")
            if (code.isNullOrEmpty()) show("Giriş tamamlanamadı, tekrar dene", true)
            else scope.launch { login(code) }
            return
        }
        if (uri == null || uri.scheme != "belnelia" || uri.host != "pair") {
            show("Bu bir Belnelia QR'ı değil", true)
            return
        }
        val url = uri.getQueryParameter("url")
        val code = uri.getQueryParameter("code")
        val panel = url?.let { Uri.parse(it) }
        // The panel URL must be non-empty with an https or http scheme, and the code must be
        // non-empty.
        if (url.isNullOrEmpty() || panel == null || panel.scheme !in listOf("https", "http") ||
            code.isNullOrEmpty()
        ) {
            show("QR eksik: panel adresi ya da kod yok", true)
            return
        }
        // profile/proto/codec ipuçları eşlemeye iletilir.
        val hint = listOf("profile", "proto", "codec")
            .mapNotNull { key -> uri.getQueryParameter(key)?.let { key to it } }
            .toMap()
        // `pairing` is set before launch so the UI shows progress at once. The hint holds only
        // keys present in the link, so "?proto=srt" becomes {proto=srt}.
        pairing = true
        scope.launch { handlePairing(url, code, hint, this@AppModel) }
    }

    /** Bulut adresi (Store'da saklanır). */
    var cloudUrl: String
        get() = store.cloudUrl
        set(v) { store.cloudUrl = v.trim().trimEnd('/') }

    /** Kick giriş sayfasının adresi. */
    val kickLoginUrl: String
        get() = cloudUrl.trimEnd('/') + "/kick/login?mode=app"

    /** Eşleme için aygıt bilgisi; ad yoksa model adı kullanılır. */
    internal val deviceInfo: Map<String, String>
        get() {
            // Falls back to the hardware model when the device has no user-set name.
            val name = Settings.Global.getString(
                context.contentResolver, "device_name",
            ) ?: Build.MODEL
            return mapOf("name" to name, "model" to "${Build.MANUFACTURER} ${Build.MODEL}", "app" to "android-0.5.1")
        }

    /** Panelin verdiği yayın hedefi. */
    data class StreamTarget(val url: String, val fps: Int, val bitrate: Int, val width: Int, val height: Int)

    /**
     * A missing settings object, streams array, first stream or URL each raises the same error.
     * Resolution "1280x720" gives 1280×720; "1280" gives 1280×1080; an absent value gives
     * 1920×1080. Missing fps or bitrate default to 30 and 6,000,000.
     */
    suspend fun streamTarget(proto: String = ""): StreamTarget {
        val c = client ?: throw PanelError("Panele bağlı değil")
        // Yayın hedefi yanıttaki settings.streams[0] içinde gelir.
        val settings = c.getObj("app/config?proto=" + proto).optJSONObject("settings") ?: throw PanelError("Panel yayın adresi vermedi")
        val streams = settings.optJSONArray("streams") ?: throw PanelError("Panel yayın adresi vermedi")
        val stream = streams.optJSONObject(0) ?: throw PanelError("Panel yayın adresi vermedi")
        val urlStr = stream.optString("url")
        if (urlStr.isEmpty()) throw PanelError("Panel yayın adresi vermedi")
        val video = stream.optJSONObject("video") ?: JSONObject()
        val parts = video.optString("resolution", "").split("x").mapNotNull { it.toIntOrNull() }
        return StreamTarget(
            url = urlStr,
            fps = video.optInt("fps", 30),
            bitrate = video.optInt("bitrate", 6_000_000),
            width = parts.getOrNull(0) ?: 1920,
            height = parts.getOrNull(1) ?: 1080,
        )
    }
}
