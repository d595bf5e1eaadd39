package com.belnelia.app.model

import java.util.concurrent.atomic.AtomicLong

/** Ekranın üstünde kısa süre görünen bildirim; her biri ayrı [id] taşır. */
class Toast(val text: String, val isError: Boolean = false) {
    val id: Long = ids.incrementAndGet()

    private companion object {
        val ids = AtomicLong()
    }
}
