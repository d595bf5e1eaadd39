/*
 * The callbacks of SrtlaClient and the plain data it reports: per-path statistics for the bridge,
 * the link rows the bridge publishes to the UI, and the exception the bridge throws.
 */
package com.belnelia.app.model.srtla

/** SrtlaClient olayları; hepsi istemcinin kuyruk iş parçacığında çağrılır. */
interface SrtlaClientDelegate {
    /** Yerel dinleyici açık ve en az bir yol kayıtlı: SRT bu porta yollanabilir. */
    fun srtlaReady(client: SrtlaClient, port: Int)

    fun srtlaError(client: SrtlaClient, message: String)

    /** Saniyede bir, yol başına durum. */
    fun srtlaStats(client: SrtlaClient, stats: List<SrtlaConnectionStatistics>)
}

/**
 * One path's figures: [usage] is the SRT bytes sent on it since the previous report, [rtt] the last
 * keepalive round trip in ms (0 until known), [window] its congestion window (1000 per packet).
 */
data class SrtlaConnectionStatistics(
    val id: String,
    val name: String,
    val usage: Long,
    val registered: Boolean,
    val rtt: Int,
    val window: Int,
)

/** Arayüzde gösterilen bir SRTLA yolu; `sharePercent` trafiğin bu yoldan geçen payıdır. */
data class SrtlaLink(
    val id: String,
    val name: String,
    val sharePercent: Int,
    val registered: Boolean,
    val usageBytes: Long,
    val rttMs: Int,
)

class SrtlaException(message: String) : Exception(message)
