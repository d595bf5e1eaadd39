package com.belnelia.app.model

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

/**
 * Konum takibi: [LocationService]'i açıp kapatır, son konumu tutar ve her
 * konumu panele (`app/location`) gönderir.
 */
class LocationTracker(private val model: AppModel) {
    var last by mutableStateOf<Fix?>(null); private set

    /** Servis zaten çalışıyorsa konum isteğini yeniler; arka planda başlatılamazsa sonraki çağrıyı bekler. */
    fun start(context: Context) {
        runCatching { context.startForegroundService(Intent(context, LocationService::class.java)) }
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, LocationService::class.java))
    }

    fun add(l: Location) {
        val fix = Fix(l.latitude, l.longitude, if (l.hasSpeed()) l.speed else null, l.accuracy)
        last = fix
        val c = model.client ?: return
        // Gönderim hatası yok sayılır; bir sonraki konum yeniden dener.
        model.scope.launch {
            runCatching {
                c.post("app/location", mapOf("lat" to fix.lat, "lon" to fix.lon, "speed" to fix.speed, "acc" to fix.acc))
            }
        }
    }
}
