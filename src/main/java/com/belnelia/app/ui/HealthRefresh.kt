/*
 * Checks authorization on the health service first, then refreshes it.
 */
package com.belnelia.app.ui

import com.belnelia.app.model.HealthService

suspend fun refreshHealth(service: HealthService) {
    service.checkAuthorized()
    service.refresh()
}
