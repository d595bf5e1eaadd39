package com.belnelia.app.model

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/**
 * Bluetooth nabız kemeri (standart Heart Rate servisi 0x180D): tarar, bağlanır, ölçüm
 * (0x2A37) bildirimlerini açar ve nabzı Compose durumu olarak verir. Cihaz Store'da hatırlanır.
 */
class HeartRateMonitor(private val context: Context, private val store: Store) {

    data class Found(val address: String, val name: String)

    val permissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    val found = mutableStateListOf<Found>()
    var scanning by mutableStateOf(false); private set
    var connecting by mutableStateOf(false); private set
    var connectedName by mutableStateOf<String?>(null); private set
    /** Hatırlanan kemerin adı; unutulunca null. */
    var remembered by mutableStateOf(store.hrDeviceName); private set
    var bpm by mutableStateOf<Int?>(null); private set
    private var bpmAt = 0L
    /** Son değer en çok 10 sn önce geldiyse nabız, yoksa null. */
    val freshBpm: Int? get() = bpm?.takeIf { SystemClock.elapsedRealtime() - bpmAt <= 10_000 }

    private val main = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null

    fun hasPermission() = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun adapter() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    // ---- Tarama ----

    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        val s = runCatching { adapter()?.bluetoothLeScanner }.getOrNull() ?: return false
        stopScan()
        found.clear()
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        scanning = runCatching {
            s.startScan(listOf(filter), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCb)
        }.isSuccess
        return scanning
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        runCatching { adapter()?.bluetoothLeScanner?.stopScan(scanCb) }
        scanning = false
    }

    private val scanCb = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(type: Int, r: ScanResult) {
            val f = Found(r.device.address, r.device.name ?: r.scanRecord?.deviceName ?: "Nabız sensörü")
            main.post { if (found.none { it.address == f.address }) found += f }
        }
    }

    // ---- Bağlanma ----

    /** Seçilen kemere bağlanır ve onu hatırlar. */
    fun connect(f: Found) {
        stopScan()
        store.hrDevice = f.address
        store.hrDeviceName = f.name
        remembered = f.name
        open(f.address, false)
    }

    /** Hatırlanan kemere bağlanır; kayıt, izin ya da adaptör yoksa sessizce vazgeçer. */
    fun autoConnect() {
        if (gatt == null && hasPermission()) store.hrDevice?.let { open(it, true) }
    }

    /** Kemeri unutur, bağlantıyı kapatır. */
    fun forget() {
        store.hrDevice = null
        store.hrDeviceName = null
        remembered = null
        close()
    }

    @SuppressLint("MissingPermission")
    private fun open(address: String, auto: Boolean) {
        close()
        gatt = runCatching { adapter()?.getRemoteDevice(address)?.connectGatt(context, auto, cb, BluetoothDevice.TRANSPORT_LE) }.getOrNull()
        connecting = gatt != null
    }

    @SuppressLint("MissingPermission")
    private fun close() {
        val g = gatt
        gatt = null
        runCatching { g?.disconnect(); g?.close() }
        connecting = false
        connectedName = null
        bpm = null
    }

    @SuppressLint("MissingPermission")
    private val cb = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
            // Koparsa arka planda yeniden bağlanmayı bekle.
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) main.post { if (g == gatt) { close(); autoConnect() } }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val c = g.getService(SERVICE)?.getCharacteristic(MEASUREMENT) ?: return
            g.setCharacteristicNotification(c, true)
            val d = c.getDescriptor(CCCD) ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                run { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
            }
            main.post { if (g == gatt) { connecting = false; connectedName = store.hrDeviceName ?: "Nabız sensörü" } }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            c.value?.let { onCharacteristicChanged(g, c, it) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (c.uuid != MEASUREMENT || value.size < 2) return
            // Bayraklar bit 0: 0 → 8 bit, 1 → 16 bit (küçük uçlu) nabız.
            val v = if (value[0].toInt() and 1 == 0) value[1].toInt() and 0xFF
                else if (value.size >= 3) (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8) else return
            main.post { if (g == gatt) { bpm = v; bpmAt = SystemClock.elapsedRealtime() } }
        }
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
