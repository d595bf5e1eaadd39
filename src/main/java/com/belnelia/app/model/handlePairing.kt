/*
 * Pairs this device with a panel via PanelClient.pair and records the result with model.paired;
 * any failure becomes an error message.
 */
package com.belnelia.app.model

import java.util.concurrent.CancellationException

internal suspend fun handlePairing(panel: String, code: String, extra: Map<String, String>, model: AppModel) {
    try {
        val r = PanelClient.pair(panel, code, extra, model.deviceInfo)
        model.paired(panel, r)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model.show("Bağlanılamadı: " + (e.message ?: e), error = true)
    } finally {
        // Runs after success, failure and cancellation alike.
        model.pairing = false
    }
}
