/*
 * Immutable value describing a journey: optional distance, time and progress values, its stops and
 * an optional next turn; start and pathRev may be omitted.
 */
package com.belnelia.app.model

data class Journey(
    val hidden: Boolean,
    val final: String?,
    val km: Double?,
    val left: String?,
    val totalLeftKm: Double?,
    val etaFinal: Double?,
    val pct: Double?,
    val arrived: Boolean,
    val stops: List<JourneyStop>,
    val turn: JourneyTurn?,
    val start: String? = null,
    val pathRev: Double? = null,
)
