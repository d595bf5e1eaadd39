/*
 * Runs as a foreground location service and feeds each fused location fix into the app model's
 * location tracker. Every start command ensures the notification channel exists, builds an ongoing
 * notification that opens MainActivity, and promotes the service to the foreground. Only after
 * that succeeds does it register the callback on the main looper. The callback passes every
 * location in a batch to tracker.add in delivery order, and onDestroy unregisters it. If promotion
 * fails, the service stops itself and asks not to be restarted.
 */
package com.belnelia.app.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.belnelia.app.MainActivity
import com.belnelia.app.R
import com.belnelia.app.BelneliaApp

/**
 * Ön plan konum servisi: cihazın konumunu sürekli uygulamanın konum
 * izleyicisine ekler. Bildirim zorunlu (Android gereği).
 */
class LocationService : Service() {

    companion object {
        const val CHANNEL = "konum"
    }

    /**
     * Created on first access, from onStartCommand or onDestroy, when the service context is
     * usable.
     */
    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // The tracker is looked up on every batch, and because updates arrive on the main
            // looper, add always runs on the main thread.
            val tracker = (application as BelneliaApp).model.location
            for (l in result.locations) tracker.add(l)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Repeated on every start; an existing channel with this id is kept rather than
        // duplicated.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Konum", NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for pending
        // intents on API 31 and later.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_belnelia)
            .setContentTitle("Belnelia")
            .setContentText("Konum panele gidiyor")
            .setOngoing(true)
            .setContentIntent(open)
            .build()

        try {
            ServiceCompat.startForeground(
                this, 7, notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                },
            )
        } catch (_: Exception) {
            // Servis ön plana alınamazsa (ör. izin yoksa) çökme yerine dur.
            stopSelf()
            return START_NOT_STICKY
        }

        // Asks for high-accuracy fixes every 1000 ms, delivered only after at least 5 metres of
        // movement, without holding back the first fix for accuracy.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateDistanceMeters(5f)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // Çift başlatmada eski callback'i sök.
            fused.removeLocationUpdates(callback)
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper())
        } catch (_: Throwable) {
            // İzin yoksa sessizce geç.
        }
        // After being killed, the system recreates the service and calls this again with a null
        // intent, which registers updates again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Errors are ignored so super.onDestroy always runs.
        try { fused.removeLocationUpdates(callback) } catch (_: Throwable) {}
        super.onDestroy()
    }
}
