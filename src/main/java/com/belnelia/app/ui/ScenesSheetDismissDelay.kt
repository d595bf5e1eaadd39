/*
 * Waits half a second, then calls the dismiss callback once.
 */
package com.belnelia.app.ui

import kotlinx.coroutines.delay

suspend fun scenesSheetDismissDelay(onDismiss: () -> Unit) {
    delay(500)
    onDismiss()
}
