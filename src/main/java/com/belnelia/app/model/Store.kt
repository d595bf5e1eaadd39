/*
 * Keeps the app's settings in two SharedPreferences files: plain values go in prefs, and the panel
 * token and camera Wi-Fi password go in a separate secure file. Each property reads its file on
 * every get and writes on every set with apply(), which returns before the data reaches disk.
 * Nothing is cached in the object.
 */
package com.belnelia.app.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Uygulama ayarları; gizli değerler şifreli depoda tutulur. */
class Store(context: Context) {
    /**
     * It is public, so callers can reach the plain settings directly, outside these properties.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("belnelia", Context.MODE_PRIVATE)

    /** Panel token + kamera Wi-Fi şifresi — şifreli depoda tutulur. */
    private val secure: SharedPreferences = runCatching {
        // Preference names are encrypted with deterministic AES-256-SIV, so a name can be looked
        // up again, and values use AES-256-GCM.
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context, "belnelia_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse {
        // If building the key or the encrypted file throws, the failure is logged and a separate
        // plain private file serves token and camWifiPass instead, so construction still succeeds.
        Log.w("Store", "şifreli depo açılamadı", it)
        context.getSharedPreferences("belnelia_secure_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Passing null to putString removes the key, so clearing panelUrl makes the getter return null
     * again.
     */
    var panelUrl: String?
        get() = prefs.getString("panelUrl", null)
        set(v) { prefs.edit().putString("panelUrl", v).apply() }
    /**
     * null removes the token, and any other value is stored unchanged.
     */
    var token: String?
        get() = secure.getString("panelToken", null)
        set(v) { secure.edit().apply { if (v == null) remove("panelToken") else putString("panelToken", v) }.apply() }
    var channel: String?
        get() = prefs.getString("channel", null)
        set(v) { prefs.edit().putString("channel", v).apply() }
    /** Bulut adresi; ayarlanmamışsa varsayılan adres döner. */
    var cloudUrl: String
        get() = prefs.getString("cloudUrl", null) ?: "https://panel-cloud.example"
        set(v) { prefs.edit().putString("cloudUrl", v).apply() }
    /** Yayın yokken de GPS gönder — varsayılan açık. */
    var sendLocationWhenNotLive: Boolean
        get() = prefs.getBoolean("sendLocationWhenNotLive", true)
        set(v) { prefs.edit().putBoolean("sendLocationWhenNotLive", v).apply() }
    /** Nabız sensörü cihazı + adı. */
    var hrDevice: String?
        get() = prefs.getString("hrDevice", null)
        set(v) { prefs.edit().putString("hrDevice", v).apply() }
    /**
     * It is kept apart from hrDevice, and each setter writes only its own key.
     */
    var hrDeviceName: String?
        get() = prefs.getString("hrDeviceName", null)
        set(v) { prefs.edit().putString("hrDeviceName", v).apply() }
    /** Seçili mikrofon. */
    var micKey: String?
        get() = prefs.getString("micKey", null)
        set(v) { prefs.edit().putString("micKey", v).apply() }
    /** Kamera Wi-Fi şifresi (şifreli); boşsa silinir. */
    var camWifiPass: String?
        get() = secure.getString("camWifiPass", null)
        set(v) { secure.edit().apply { if (v.isNullOrEmpty()) remove("camWifiPass") else putString("camWifiPass", v) }.apply() }
    /** Mikrofon yükseltme (gain) çarpanı — 1.0 yükseltme yok. */
    var micGain: Float
        get() = prefs.getFloat("micGain", 1f)
        set(v) { prefs.edit().putFloat("micGain", v).apply() }
    /** PiP çerçeve stili. */
    var pipStyle: String?
        get() = prefs.getString("pipStyle", null)
        set(v) { prefs.edit().putString("pipStyle", v).apply() }
    /** Çözünürlük seçimi. */
    var usbRes: String?
        get() = prefs.getString("usbRes", null)
        set(v) { prefs.edit().putString("usbRes", v).apply() }
    /** Yayın ayarları; JSON olarak saklanır. */
    var streamPrefs: StreamPrefs
        get() = StreamPrefs.fromJson(prefs.getString("streamPrefs", null))
        set(v) { prefs.edit().putString("streamPrefs", v.toJson()).apply() }
}
