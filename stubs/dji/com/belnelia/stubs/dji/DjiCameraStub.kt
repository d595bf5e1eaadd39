/*
 * Stand-in for a DJI camera (a device that can't be had here), not the real one: it lives in
 * Robolectric's Bluetooth shadows, advertises its model code, serves a service with the notify
 * (FFF4) and write (FFF5) characteristics, and answers the DjiMessages the app writes the way
 * DjiCamera's state machine expects: pairing already approved, Wi-Fi joined, stream started (then
 * one status frame with the battery level), stopped. It keeps what it was sent.
 */
package com.belnelia.stubs.dji

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.belnelia.app.model.cams.ByteWriter
import com.belnelia.app.model.cams.DjiMessage
import com.belnelia.app.model.cams.DjiModel
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class DjiCameraStub(context: Context, val model: DjiModel, val address: String = "60:60:1F:00:00:01", var battery: Int = 80) {
    var ssid: String? = null; var password: String? = null; var rtmpUrl: String? = null
    /** Uygulamadan gelen ileti kimlikleri, sırayla. */
    val received = mutableListOf<Int>()

    private val main = Handler(Looper.getMainLooper())
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice(address)
    private val notify = BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(notify)
        addCharacteristic(BluetoothGattCharacteristic(uuid("fff5"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE))
    }

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(model.label)
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** Reklam: ad + üretici verisi (model kodu); tarayan herkes görür. */
    fun advertise() {
        val name = model.label.toByteArray()
        val rec = ByteWriter().apply { u8(name.size + 1); u8(0x09); bytes(name); u8(5); u8(0xFF); u16(0xFFFF); u16(model.code) }.get()
        val r = ScanResult(device, ScanRecord.parseFromBytes(rec), -50, 0)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(r)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r) }
    }

    // Uygulamanın geri çağrısını sarar: yazılan her iletiyi görür, gerisini olduğu gibi iletir.
    private fun accept(gatt: BluetoothGatt) {
        val g = shadowOf(gatt)
        val app = g.gattCallback
        g.addDiscoverableService(service)
        g.allowCharacteristicNotification(notify)
        g.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, d, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION") DjiMessage.parse(c.value)?.let { answer(it) { m -> app.onCharacteristicChanged(gatt, notify, m.encode()) } }
            }
        }
        main.post { g.notifyConnection(address) }
    }

    private fun answer(m: DjiMessage, send: (DjiMessage) -> Unit) {
        received += m.id
        val p = m.payload
        val back = when (m.id) {
            PAIR -> byteArrayOf(0, 1)                                   // eşleşme önceden onaylı
            WIFI -> { ssid = str(p, 0); password = str(p, 1 + (p[0].toInt() and 0xFF)); byteArrayOf(0, 0) }
            START -> { rtmpUrl = url(p); ByteArray(0) }
            else -> ByteArray(0)
        }
        main.post { send(DjiMessage(m.target, m.id, m.type, back)) }
        if (m.id == START) main.post { send(DjiMessage(m.target, 0, STATUS, ByteArray(21).also { it[20] = battery.toByte() })) }
    }

    // START: tür (0 adres / 1 JSON), u16 uzunluk, çözünürlük, u16 bit hızı, [Action 6: 2 bayt], fps, 3 bayt, u16 uzunluk + metin.
    private fun url(p: ByteArray): String {
        val json = p[0].toInt() == 1
        val at = 10 + if (json && model == DjiModel.OSMO_ACTION_6) 2 else 0
        val s = String(p, at + 2, (p[at].toInt() and 0xFF) or ((p[at + 1].toInt() and 0xFF) shl 8))
        return if (json) JSONObject(s).getString("rtmpAddress") else s
    }

    private fun str(p: ByteArray, i: Int) = String(p, i + 1, p[i].toInt() and 0xFF)

    private fun uuid(s: String) = UUID.fromString("0000$s-0000-1000-8000-00805f9b34fb")

    companion object {
        const val PAIR = 0x8092; const val STOP = 0xEAC8; const val WIFI = 0x8C19; const val START = 0x8C2C
        const val STATUS = 0x020D00
    }
}
