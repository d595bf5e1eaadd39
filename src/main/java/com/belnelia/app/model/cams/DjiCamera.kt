/*
 * Takes a Bluetooth LE camera from scanning to a live RTMP stream. startScan fills `found` from
 * manufacturer data, and start() opens GATT. The GATT callbacks then request an MTU, discover
 * services and enable notifications one characteristic at a time. When FFF4 notifications are on,
 * a pairing message is written to FFF5. From then on, each parsed notification is posted to the
 * main looper and handled by handle(), which moves `state` through Pairing, Preparing, Wifi,
 * optionally Configuring, Starting and Streaming. Each stage replaces one shared main-thread
 * timeout, which resets the connection and sets Failed or Idle when no reply arrives.
 */
package com.belnelia.app.model.cams

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.UUID

import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

/**
 * DJI Osmo kamerayı Bluetooth LE ile eşler, Wi-Fi bilgilerini gönderir ve
 * RTMP yayınını başlatır / durdurur.
 */
class DjiCamera(private val context: Context) {

    /**
     * One scan hit per device address; the name falls back from the device name to the advertised
     * name, then to the model label.
     */
    data class Found(val address: String, val name: String, val model: DjiModel)

    /**
     * label is the user-facing text for each stage; Failed carries its own message as the label.
     */
    sealed class State(val label: String) {
        data object Idle : State("")
        data object Connecting : State("Bluetooth ile bağlanıyor…")
        data object Pairing : State("Kamerada eşleşmeyi onayla…") // kameradaki onay için bekleniyor
        data object Preparing : State("Yayına hazırlanıyor…")
        data object Wifi : State("Wi-Fi'a bağlanıyor…")
        data object Configuring : State("Ayarlar gönderiliyor…") // yalnız stabilizasyonlu modeller
        data object Starting : State("Yayın başlatılıyor…")
        data object Streaming : State("Yayında")
        data object Stopping : State("Durduruluyor…")
        data object WifiFailed : State("Wi-Fi bağlanamadı (ad/şifre? Erişim noktası açık mı?)")
        /**
         * A plain class rather than a data object, so code tests it with `is` rather than by
         * equality.
         */
        class Failed(msg: String) : State(msg)

        /** İlerleme süren durum mu? (bağlanma+durdurma) */
        val busy: Boolean get() = this !is Idle && this !is Streaming && this !is WifiFailed && this !is Failed
    }

    /**
     * Changed by start, stop, timeouts and handle; the disconnect handler reads it to decide
     * between Failed and Idle.
     */
    var state by mutableStateOf<State>(State.Idle)
        private set
    /** Akış sırasında kameradan gelen pil yüzdesi; bağlı değilken null. */
    var battery by mutableStateOf<Int?>(null)
        private set
    /**
     * Cleared on each startScan; entries are added only inside main-looper posts and are
     * deduplicated by address.
     */
    val found = mutableStateListOf<Found>()
    var scanning by mutableStateOf(false)
        private set

    /**
     * GATT callback results are posted here, so handle() and the Compose fields are updated on the
     * main thread; the timeout runnable also runs here.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Saved by start(); handle() and startStreaming() return early while it is null.
     */
    private var cfg: DjiConfig? = null
    private var gatt: BluetoothGatt? = null
    /**
     * The write characteristic; send() silently drops messages until service discovery sets it.
     */
    private var fff5: BluetoothGattCharacteristic? = null
    /**
     * Characteristics still waiting for notifications to be enabled; they are drained one per
     * descriptor write, because a GATT client runs one operation at a time.
     */
    private val notifyQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * Whether the first PAIR_ID reply has been seen in Pairing; cleared each time the pairing
     * message is sent.
     */
    private var pairChecked = false
    /**
     * At most one timeout is pending: armTimeout replaces it and reset cancels it.
     */
    private var timeoutTask: Runnable? = null

    // Protokol kimlikleri.
    private val PAIR_ID = 0x8092
    private val STOP_ID = 0xEAC8
    private val PREP_ID = 0x8C12
    private val WIFI_ID = 0x8C19
    private val START_ID = 0x8C2C
    private val CONF_ID = 0x8C2D
    private val PAIR_TARGET = 0x0702
    private val STREAM_TARGET = 0x0802
    private val CONF_TARGET = 0x0102
    private val PAIR_TYPE = 0x450740
    private val STOP_TYPE = 0x8E0240
    private val PREP_TYPE = 0xE10240
    private val WIFI_TYPE = 0x470740
    private val START_TYPE = 0x780840
    private val STATUS_TYPE = 0x020D00

    private val pairBlob = byteArrayOf()

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it switches notifications on.
     */
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    // ---- Tarama ----

    @Suppress("MissingPermission")
    private fun getAdapter() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        // Returns false without clearing `found` when the adapter or LE scanner is unavailable,
        // and also returns false if startScan throws. No filters are passed, so every result is
        // checked in scanCb.
        val s = getAdapter()?.bluetoothLeScanner ?: return false
        found.clear()
        val ok = runCatching {
            s.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb)
        }.isSuccess
        if (!ok) return false
        scanning = true
        return true
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Exceptions are swallowed, and `scanning` is cleared either way.
        runCatching { getAdapter()?.bluetoothLeScanner?.stopScan(scanCb) }
        scanning = false
    }

    /**
     * Tries each manufacturer-data entry with DjiModel.from; the first match records the device,
     * and the return skips the remaining entries.
     */
    private val scanCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) {
            val man = r.scanRecord?.manufacturerSpecificData ?: return
            for (i in 0 until man.size()) {
                val payload = man.valueAt(i) ?: continue
                val model = DjiModel.from(payload) ?: continue
                val addr = r.device.address
                // The duplicate check runs inside the post, so checking and adding happen on the
                // same thread.
                main.post {
                    if (found.none { it.address == addr }) {
                        found += Found(
                            addr,
                            r.device.name ?: r.scanRecord?.deviceName ?: model.label,
                            model,
                        )
                    }
                }
                return
            }
        }
    }

    // ---- Bağlanma ----

    @SuppressLint("MissingPermission")
    fun start(c: DjiConfig) {
        // Tears down any earlier GATT link and timeout first, so callbacks from an old connection
        // do not carry over.
        reset()
        cfg = c
        state = State.Connecting
        // This 60 s budget covers connection, MTU exchange, discovery and notification setup,
        // until onNotifyEnabled rearms it.
        armTimeout(60_000, "Kameraya ulaşılamadı (açık ve yakında mı?)")

        // getRemoteDevice throws on an invalid address; runCatching turns that into null.
        val dev = runCatching { getAdapter()?.getRemoteDevice(c.address) }.getOrNull()
        if (dev == null) {
            state = State.Failed("Kamera bulunamadı, yeniden tara")
            return
        }
        // autoConnect is false, so this is a direct connection attempt, forced onto the LE
        // transport.
        gatt = dev.connectGatt(context, false, gattCb, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // No-op when Idle. Otherwise it writes the stop message (dropped if FFF5 is not set) and
        // waits up to 10 s. A null message makes the timeout end in Idle rather than Failed.
        if (state is State.Idle) return
        send(STREAM_TARGET, STOP_ID, STOP_TYPE, ByteArray(0))
        state = State.Stopping
        armTimeout(10_000, null)
    }

    @SuppressLint("MissingPermission")
    private fun reset() {
        // Does not touch `state`; every caller sets it afterwards.
        timeoutTask?.let { main.removeCallbacks(it) }
        runCatching { gatt?.disconnect(); gatt?.close() }
        gatt = null
        fff5 = null
        battery = null
        notifyQueue.clear()
    }

    /**
     * Cancels the previous timeout. When this one fires it resets, then sets Failed(msg), or Idle
     * when msg is null, as stop() passes.
     */
    private fun armTimeout(ms: Long, msg: String?) {
        timeoutTask?.let { main.removeCallbacks(it) }
        val t = Runnable {
            reset()
            state = if (msg != null) State.Failed(msg) else State.Idle
        }
        timeoutTask = t
        main.postDelayed(t, ms)
    }

    // ---- Yazma / alma ----

    @SuppressLint("MissingPermission")
    private fun send(target: Int, id: Int, type: Int, payload: ByteArray) {
        // Silently does nothing until both the connection and FFF5 exist.
        val g = gatt ?: return
        val c = fff5 ?: return
        val data = DjiMessage(target, id, type, payload).encode()
        runCatching {
            // API 33+ passes the bytes to writeCharacteristic; older releases set them on the
            // characteristic first. Both write without response and ignore the result.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    c.value = data
                    g.writeCharacteristic(c)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private val gattCb = object : BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // The MTU request comes first; discovery starts only from onMtuChanged, giving
                // connect, then MTU, then discovery.
                BluetoothProfile.STATE_CONNECTED -> g.requestMtu(247)
                // While Streaming, a dropped link changes nothing. Otherwise, for example, a drop
                // during Wifi (busy) gives Failed, during Stopping gives Idle, and in Idle,
                // WifiFailed or Failed only resets.
                BluetoothProfile.STATE_DISCONNECTED -> main.post {
                    // Canlı aktifken koparsa durumu değiştirmiyoruz.
                    if (state is State.Streaming) return@post
                    val wasBusy = state.busy
                    reset()
                    if (wasBusy && state !is State.Stopping) {
                        state = State.Failed("Bluetooth bağlantısı koptu")
                    } else if (state is State.Stopping) {
                        state = State.Idle
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts whatever the MTU status was.
            g.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The queue is rebuilt on each discovery. FFF5 is chosen by its short id, and every
            // notify or indicate characteristic is queued, FFF4 included.
            notifyQueue.clear()
            for (s in g.services) {
                for (c in s.characteristics) {
                    if (c.uuid16() == "FFF5") fff5 = c
                    val p = c.properties
                    if (p and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                                BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ) notifyQueue += c
                }
            }
            enableNextNotify(g)
        }

        @SuppressLint("MissingPermission")
        private fun enableNextNotify(g: BluetoothGatt) {
            // Handles one characteristic per call; onDescriptorWrite starts the next, and an empty
            // queue ends the chain.
            val c = notifyQueue.removeFirstOrNull() ?: return
            g.setCharacteristicNotification(c, true)
            val d = c.getDescriptor(CCCD)
            // Without a descriptor no write callback will arrive, so the chain continues directly.
            if (d == null) {
                // CCCD olmadan da tamam — onaya atla ve bir sonrakini dene.
                main.post { onNotifyEnabled(c) }
                enableNextNotify(g)
                return
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                run {
                    d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(d)
                }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The status is not checked, so a failed write still counts as enabled.
            val c = d.characteristic
            main.post { onNotifyEnabled(c) }
            enableNextNotify(g)
        }

        // Older platforms read the bytes from the characteristic; the overload below receives them
        // directly. Values that DjiMessage.parse rejects (null) are dropped.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val v = c.value ?: return
            val m = DjiMessage.parse(v) ?: return
            main.post { handle(m) }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray
        ) {
            val m = DjiMessage.parse(value) ?: return
            main.post { handle(m) }
        }
    }

    /**
     * Characters 4–8 of the canonical UUID string, e.g. "0000fff5-0000-1000-8000-00805f9b34fb"
     * gives "FFF5".
     */
    private fun BluetoothGattCharacteristic.uuid16(): String =
        uuid.toString().substring(4, 8).uppercase()

    private fun onNotifyEnabled(c: BluetoothGattCharacteristic) {
        // Acts only in Connecting and only for FFF4, so pairing is sent once per connection; by
        // then discovery has already set FFF5.
        if (state != State.Connecting) return
        if (c.uuid16() != "FFF4") return
        send(PAIR_TARGET, PAIR_ID, PAIR_TYPE, pairBlob + packString("stbo"))
        pairChecked = false
        state = State.Pairing
        // Rearmed to 60 s so the user has time to confirm on the camera.
        armTimeout(60_000, "Eşleşme onaylanmadı (kamerada izin ver)")
    }

    // ---- Mesaj yönetimi (akışın kalbi) ----

    private fun handle(m: DjiMessage) {
        // Messages are ignored while no config is set.
        val cfg = this.cfg ?: return
        when (state) {
            // The first PAIR_ID reply is checked: payload 00 01 moves straight to cleanUp, and any
            // other payload marks it as checked. After that, the next message of any id calls
            // cleanUp.
            State.Pairing -> if (!pairChecked) {
                if (m.id != PAIR_ID) return
                pairChecked = true
                if (m.payload.contentEquals(byteArrayOf(0x00, 0x01))) cleanUp()
            } else {
                cleanUp()
            }

            // The reply to the stop message triggers the prepare message; the reply to prepare
            // sends the packed SSID and password and moves to Wifi.
            State.Preparing -> {
                if (m.id == STOP_ID) {
                    send(STREAM_TARGET, PREP_ID, PREP_TYPE, ByteArray(0))
                } else if (m.id == PREP_ID) {
                    send(
                        PAIR_TARGET, WIFI_ID, WIFI_TYPE,
                        packString(cfg.ssid) + packString(cfg.password),
                    )
                    state = State.Wifi
                    armTimeout(45_000, "Kamera Wi-Fi'a bağlanamadı")
                }
            }

            State.Wifi -> {
                if (m.id != WIFI_ID) return
                // Payload 00 00 means the camera joined Wi-Fi. Any other payload resets, which
                // cancels the timeout, and ends in WifiFailed.
                if (m.payload.contentEquals(byteArrayOf(0, 0))) {
                    if (cfg.model.hasStabilization) {
                        // Stabilizasyon ayarı yayından önce gönderilir.
                        val w = ByteWriter()
                        w.bytes(byteArrayOf(1, 1))
                        w.u8(if (cfg.model == DjiModel.OSMO_ACTION_5_PRO || cfg.model == DjiModel.OSMO_360) 26 else 8)
                        w.bytes(byteArrayOf(0, 1))
                        w.u8(cfg.stabilization.byte.toInt())
                        send(CONF_TARGET, CONF_ID, STOP_TYPE, w.get())
                        state = State.Configuring
                    } else {
                        startStreaming()
                    }
                } else {
                    reset()
                    state = State.WifiFailed
                }
            }

            State.Configuring -> if (m.id == CONF_ID) startStreaming()

            // The START_ID reply ends setup; the pending timeout is removed, so no timeout runs
            // while streaming.
            State.Starting -> if (m.id == START_ID) {
                state = State.Streaming
                timeoutTask?.let { main.removeCallbacks(it) }
            }

            // Battery is byte 20 of a status payload of at least 21 bytes, read as unsigned 0–255.
            State.Streaming -> if (m.type == STATUS_TYPE && m.payload.size >= 21) battery =
                m.payload[20].toInt() and 0xFF

            // The STOP_ID reply resets, which cancels the 10 s timeout, and returns to Idle.
            State.Stopping -> if (m.id == STOP_ID) {
                reset()
                state = State.Idle
            }

            else -> {}
        }
    }

    /** Önceki yayını durdurur ve hazırlık aşamasına geçer. */
    private fun cleanUp() {
        // The camera's reply to this stop, received in Preparing, triggers the prepare message.
        send(STREAM_TARGET, STOP_ID, STOP_TYPE, ByteArray(0))
        state = State.Preparing
        armTimeout(60_000, "Kamera yanıt vermedi")
    }

    private fun startStreaming() {
        val cfg = this.cfg ?: return
        // Resolution codes: 1440 gives 0x0A, 900 gives 4, 480 gives 71. Frame rates: 25 gives 2,
        // 30 gives 3, and anything else gives 0.
        val res = if (cfg.resolution >= 1080) 0x0A else if (cfg.resolution >= 720) 4 else 71
        val fps = when (cfg.fps) {
            25 -> 2; 30 -> 3; else -> 0
        }
        // body holds the stream settings; outer wraps it as a one-byte flag (1 for the JSON
        // models, 0 otherwise), a u16 body length, then the body.
        val body = ByteWriter()
        val outer = ByteWriter()
        val model = cfg.model
        when {
            model == DjiModel.OSMO_POCKET_4 || model == DjiModel.OSMO_POCKET_4_PRO || model == DjiModel.OSMO_ACTION_6 -> {
                // Bu modeller RTMP adresini JSON içinde alır.
                val json = "{" +
                    "\"codec\":\"AVC\"," +
                    "\"EnhancedRTMP\":false," +
                    "\"supportStopLive\":false," +
                    "\"watermark\":0," +
                    "\"rtmpAddress\":" + org.json.JSONObject.quote(cfg.rtmpUrl) + "," +
                    "\"orientation\":\"landscape\"" +
                    "}"
                // Only rtmpUrl is escaped, through JSONObject.quote. The length written below is
                // the UTF-8 byte count, not the character count.
                val d = json.toByteArray(Charsets.UTF_8)
                body.u8(res)
                body.u16(cfg.bitrateKbps)           // bitrate
                // Only OSMO_ACTION_6 inserts two extra bytes between bitrate and frame rate.
                body.bytes(if (cfg.model == DjiModel.OSMO_ACTION_6) byteArrayOf(0xFE.toByte(), 0) else byteArrayOf())
                body.u8(fps)
                body.bytes(byteArrayOf(0, 0, 0))
                body.u16(d.size)
                body.bytes(d)
                outer.u8(0x01)
            }
            else -> {
                body.u8(res)
                body.u16(cfg.bitrateKbps)       // bitrate
                body.bytes(byteArrayOf())
                body.u8(fps)
                body.bytes(byteArrayOf(0, 0, 0))
                body.bytes(packUrl(cfg.rtmpUrl))
                outer.u8(0x00)
            }
        }
        val b = body.get()
        // For example, a 40-byte body makes a 43-byte outer message: flag, two length bytes, then
        // 40 bytes.
        outer.u16(b.size)
        outer.bytes(b)
        send(STREAM_TARGET, START_ID, START_TYPE, outer.get())
        // newProtocol models also get a stop message sent right after the start message.
        if (cfg.model.newProtocol) {
            send(STREAM_TARGET, STOP_ID, STOP_TYPE, ByteArray(0))
        }
        // A START_ID reply within 45 s moves the state to Streaming.
        state = State.Starting
        armTimeout(45_000, "Kamera yayını başlatamadı")
    }
}
