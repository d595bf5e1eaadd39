/*
 * Forwards log lines to whatever sink is set. debug takes a lambda so the message is built only
 * when debugEnabled is true.
 */
package com.belnelia.app.model.srtla

/**
 * Küçük günlük köprüsü: satırları ayarlanan `sink`'e iletir. `debug` satırları yalnızca
 * `debugEnabled` açıkken üretilir.
 */
object SrtlaLog {
    @Volatile var debugEnabled = false

    @Volatile var sink: ((String) -> Unit)? = null

    fun info(message: String) {
        sink?.invoke(message)
    }

    fun debug(message: () -> String) {
        if (debugEnabled) sink?.invoke(message())
    }
}
