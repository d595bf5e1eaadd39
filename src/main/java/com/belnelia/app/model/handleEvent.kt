/*
 * Forwards one parsed SSE event name and its data payload to model.handle.
 */
package com.belnelia.app.model

internal fun handleEvent(model: AppModel, event: String, data: String) {
    model.handle(event, data)
}
