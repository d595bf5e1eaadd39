/*
 * Sets the model's connected state; listenSse calls it only inside Dispatchers.Main.
 */
package com.belnelia.app.model

/**
 * Marks the model as connected and clears the last connection error.
 *
 * This is only called after the HTTP response has already succeeded with 200.
 */
internal fun markConnected(model: AppModel) {
    model.connected = true
    model.connectionError = null
}
