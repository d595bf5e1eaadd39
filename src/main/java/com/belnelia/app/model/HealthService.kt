/*
 * Reads today's step, distance and active-calorie totals and the newest heart-rate sample from
 * Health Connect, and exposes them as Compose state for the UI and for payload building. Toggles
 * are persisted in shared preferences. set() updates a toggle and, for "enabled", starts or
 * cancels a coroutine that calls refresh() every 30 seconds. refresh() needs a usable client and
 * all granted permissions before it fills the readings. heartRate() and report() later read that
 * shared state, and a passed-in BLE value overrides the watch reading.
 */
package com.belnelia.app.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watch/phone health data via **Health Connect**: today's totals plus the latest heart rate,
 * polled every 30 s while enabled and folded into the live payload. A BLE strap reading takes
 * precedence over the watch HR.
 */
class HealthService(private val context: Context, private val scope: CoroutineScope) {
    private val prefs = context.getSharedPreferences("belnelia", Context.MODE_PRIVATE)
    /**
     * Holds the running poll loop; null or cancelled means nothing is polling.
     */
    private var job: Job? = null

    // Persisted toggles; health data is opt-in (off by default).
    var enabled by mutableStateOf(prefs.getBoolean("health.enabled", false)); private set
    var showHr by mutableStateOf(prefs.getBoolean("health.showHr", true)); private set
    var showSteps by mutableStateOf(prefs.getBoolean("health.showSteps", true)); private set
    var showKcal by mutableStateOf(prefs.getBoolean("health.showKcal", true)); private set
    var showDistance by mutableStateOf(prefs.getBoolean("health.showDistance", false)); private set

    // Latest readings (UI + reporter).
    var steps by mutableStateOf<Long?>(null); private set
    var distanceKm by mutableStateOf<Double?>(null); private set
    var kcal by mutableStateOf<Int?>(null); private set
    var watchHr by mutableStateOf<Int?>(null); private set
    var authorized by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * checkAuthorized() requires all four of these, so one missing grant leaves authorized false.
     */
    val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
    )

    // Health Connect availability: 0 = not supported, 1 = ready to use,
    // 2 = supported but the provider app needs an update.
    fun status(): Int = when (HealthConnectClient.getSdkStatus(context)) {
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> 2
        HealthConnectClient.SDK_AVAILABLE -> 1
        else -> 0
    }

    /**
     * Yields null unless status() is 1, and turns any getOrCreate failure into null as well.
     */
    private fun client(): HealthConnectClient? =
        if (status() == 1) runCatching { HealthConnectClient.getOrCreate(context) }.getOrNull() else null

    /**
     * Any key is stored under the "health." prefix, even one the when below ignores.
     */
    fun set(key: String, v: Boolean) {
        prefs.edit().putBoolean("health.$key", v).apply()
        when (key) {
            "enabled" -> { enabled = v; if (v) start() else stop() }
            "showHr" -> showHr = v
            "showSteps" -> showSteps = v
            "showKcal" -> showKcal = v
            "showDistance" -> showDistance = v
        }
    }

    suspend fun checkAuthorized(): Boolean {
        val c = client() ?: run { authorized = false; return false }
        // Any exception from the permission query counts as not authorized.
        authorized = runCatching {
            c.permissionController.getGrantedPermissions().containsAll(permissions)
        }.getOrDefault(false)
        return authorized
    }

    fun start() {
        // Stops a second loop from being launched and does nothing while disabled.
        if (!enabled || job?.isActive == true) return
        job = scope.launch {
            // refresh() runs at once, then every 30 s; stop() cancels the job and interrupts the
            // pending delay.
            while (isActive) { refresh(); delay(30_000) }
        }
    }

    fun stop() { job?.cancel(); job = null }

    suspend fun refresh() {
        // On either early return the previous readings are kept; only error changes.
        val c = client() ?: run { error = "Health Connect yok"; return }
        if (!checkAuthorized()) { error = "İzin verilmedi"; return }
        error = null
        // Local midnight in the device time zone, so the totals cover the calendar day so far.
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val now = Instant.now()
        runCatching {
            // Today's totals; each field may be missing.
            val agg = c.aggregate(
                AggregateRequest(
                    setOf(StepsRecord.COUNT_TOTAL, DistanceRecord.DISTANCE_TOTAL, ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                    TimeRangeFilter.between(startOfDay, now),
                ),
            )
            steps = agg[StepsRecord.COUNT_TOTAL]
            distanceKm = agg[DistanceRecord.DISTANCE_TOTAL]?.inKilometers
            kcal = agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories?.toInt()
        }.onFailure { error = it.message }
        // Heart-rate failures are swallowed without touching error.
        runCatching {
            val recs = c.readRecords(ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(now.minusSeconds(600), now)))
            // Samples from every record in the last 600 s are merged, and the one with the latest
            // time wins.
            val latest = recs.records.flatMap { it.samples }.maxByOrNull { it.time }
            // With no sample in the window, watchHr and watchHrAt keep their old values.
            if (latest != null) { watchHr = latest.beatsPerMinute.toInt(); watchHrAt = latest.time }
        }
    }

    // Watch HR only counts while its sample is under 10 min old; watchHr itself is never cleared.
    private var watchHrAt: Instant? = null

    /** The BLE strap reading wins; falls back to a fresh watch HR. */
    fun heartRate(ble: Int?): Int? {
        // Example: a sample at 12:00:00 is fresh at 12:09:59 (599 < 600) but not at 12:10:00. A
        // null watchHrAt is never fresh.
        val fresh = watchHrAt?.let { Instant.now().epochSecond - it.epochSecond < 600 } == true
        return ble ?: (if (fresh) watchHr else null)
    }

    /** Fold opted-in health fields into a live-tick payload body. */
    fun report(body: MutableMap<String, Any?>, ble: Int?) {
        // showHr is only consulted while enabled. A non-null BLE value is therefore always sent
        // while health data is off.
        heartRate(ble)?.let { if (showHr || !enabled) body["hr"] = it }   // HR goes out even while health data is off
        if (!enabled) return
        if (showSteps) steps?.let { body["steps"] = it }
        if (showKcal) kcal?.let { body["kcal"] = it }
        // Rounds to one decimal, e.g. 3.456 km becomes round(34.56) = 35, then 3.5.
        if (showDistance) distanceKm?.let { body["walkKm"] = Math.round(it * 10) / 10.0 }
    }
}
