/*
 * Immutable stop entry in a journey; done and current are independent flags.
 */
package com.belnelia.app.model

data class JourneyStop(
    val name: String,
    val done: Boolean,
    val current: Boolean,
)
