/*
 * Posts a body to a panel path, then shows the label on success or the exception message as an
 * error; cancellation is rethrown.
 */
package com.belnelia.app.model

import java.util.concurrent.CancellationException

internal suspend fun runRequest(client: PanelClient, path: String, body: Map<String, Any>, model: AppModel, label: String) {
    try {
        client.post(path, body)
        model.show(label)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model.show(e.message ?: "Hata", error = true)
    }
}
