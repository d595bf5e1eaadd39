package com.belnelia.app.model

/** kbps/rttMs null ise veri yok. */
data class Feed(val online: Boolean, val kbps: Double?, val rttMs: Double?)
