/*
 * Immutable turn instruction in which every field may be absent.
 */
package com.belnelia.app.model

data class JourneyTurn(
    val arrow: String?,
    val text: String?,
    val name: String?,
    val m: Double?,
    val km: Double?,
)
