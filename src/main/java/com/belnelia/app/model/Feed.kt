package com.belnelia.app.model

/** kbps/rttMs 为 null 表示无数据。 */
data class Feed(val online: Boolean, val kbps: Double?, val rttMs: Double?)
