/*
 * Drives the heart-rate strap and the health settings through Robolectric's Bluetooth shadows and
 * the app's Profil pages. The strap test builds a heart-rate GATT service in the shadows, scans,
 * taps the found device, feeds two measurements through the GATT callback, and waits until the
 * panel's last status carries the second one. The health test flips two toggles, builds a new
 * HealthService so it rereads its saved settings, and checks what report writes under "hr" with
 * health on and off.
 */
package com.belnelia.app

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belnelia.app.Harness.openProfile
import com.belnelia.app.Harness.tap
import com.belnelia.app.model.HealthService
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Nabız kemeri (Bluetooth gölgelerinde) panele gider; sağlık ayarları kalıcıdır ve raporu belirler. */
@RunWith(AndroidJUnit4::class)
class HealthTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val model get() = Harness.model
    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. "180d" becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(s: String) = UUID.fromString("0000$s-0000-1000-8000-00805f9b34fb")

    @Test fun strapBpmReachesPanelStatus() {
        // Grants every permission in model.heart.permissions before the app starts.
        shadowOf(Harness.app).grantPermissions(*model.heart.permissions)
        val adapter = (Harness.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        // Kemer: Heart Rate servisi, ölçüm özelliği ve bildirim tanımlayıcısı; bağlanınca hazır.
        val hrm = BluetoothGattCharacteristic(uuid("2a37"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) }
        val service = BluetoothGattService(uuid("180d"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(hrm) }
        val strap = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        shadowOf(strap).setName("Polar H10")
        // The interceptor runs when the app connects to the strap. It makes the service
        // discoverable, lets notifications on hrm through, and posts the connection report, so the
        // report is delivered only when the main looper next runs.
        shadowOf(strap).setGattConnectionInterceptor { g ->
            shadowOf(g).addDiscoverableService(service)
            shadowOf(g).allowCharacteristicNotification(hrm)
            Handler(Looper.getMainLooper()).post { shadowOf(g).notifyConnection(strap.address) }
        }

        Harness.launchPaired(rule)
        openProfile(rule, "Nabız sensörü")
        tap(rule, "Tara")
        // Reklam: 16 bit servis listesi (0x180D) + ad; yalnız filtresi uyan taramalara gider.
        val r = ScanResult(strap, ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0x0D, 0x18, 10, 9) + "Polar H10".toByteArray()), -50, 0)
        // A scan with no filters gets nothing here, because any() on an empty list is false. Only
        // scans whose own filters accept r receive the result.
        shadowOf(adapter.bluetoothLeScanner).activeScans.filter { s -> s.scanFilters().orEmpty().any { it.matches(r) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r) }
        tap(rule, "Polar H10")
        rule.waitForIdle()
        // After tapping the listed name, connectedName must equal the advertised name.
        assertEquals("Polar H10", model.heart.connectedName)
        val gatt = shadowOf(strap).bluetoothGatts.single()
        // The last descriptor write must be the enable-notification value, which shows the app
        // turned on notifications for the measurement.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, hrm, byteArrayOf(0x16, 72))   // 8 bit
        // The 8-bit reading appears on the page without waiting for a status report.
        rule.onNodeWithText("72").assertExists()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, hrm, byteArrayOf(0x17, 0x9A.toByte(), 0))   // 16 bit: 154
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))   // durum raporu 10 sn'de bir
        // The looper clock was advanced first, so a report has been due. until keeps running the
        // looper until the panel's last status has hr = 154.
        Harness.until(rule) { Harness.panel.lastStatus()?.optInt("hr") == 154 }

        tap(rule, "Unut")
        // "Unut" clears the saved strap from the store.
        assertNull(model.store.hrDevice)
    }

    @Test fun healthTogglesPersistAndDecideReport() {
        Harness.launchPaired(rule)
        openProfile(rule, "Sağlık")
        rule.onNodeWithText("Bu telefonda Health Connect yok").assertExists()
        tap(rule, "Sağlık verileri")
        tap(rule, "Nabız (saatten)")
        // A new HealthService reads the saved settings, so its values show the two taps were
        // stored and not only displayed.
        val h = HealthService(Harness.app, model.scope)   // ayarlar yeniden okunur
        assertEquals(listOf(true, false), listOf(h.enabled, h.showHr))
        // hr() runs report on an empty map with 80 as the strap reading and returns what it put
        // under "hr", or null if it put nothing.
        fun hr() = mutableMapOf<String, Any?>().also { h.report(it, 80) }["hr"]
        assertNull(hr())                 // sağlık açık, nabız gizli
        h.set("enabled", false)
        assertEquals(80, hr())           // sağlık kapalıyken kemer nabzı yine gider
    }
}
