/*
 * Sends a guest to OBS on the live scene, then records its OBS name in the cams source list.
 * Success shows a notice and bumps the reload counter, and any failure shows its message.
 */
package com.belnelia.app.ui

import androidx.compose.runtime.MutableIntState

import com.belnelia.app.model.AppModel

import org.json.JSONObject

internal suspend fun syncGuestToObs(
    model: AppModel,
    guest: JSONObject,
    obsName: String,
    reload: MutableIntState,
) = runCatching {
    model.post("api/guests/${guest.optString("id")}/to-obs", mapOf("scene" to model.scenes.live))
    // Also add this source to the "cams" settings' source list if it is not there yet.
    val settings = model.getJSON("api/settings") as? JSONObject
    val cams = settings?.optJSONObject("cams")
    // Missing settings, cams or sources give an empty list, so only obsName is then posted.
    val list = cams?.optJSONArray("sources")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    // Adds obsName only when it is absent, so repeated syncs add no duplicates.
    val next = list.toMutableList().apply { if (!contains(obsName)) add(obsName) }
    model.post("api/settings", mapOf("cams" to mapOf("sources" to next)))
}.onSuccess { model.show("OBS'e eklendi"); reload.intValue += 1 }
    .onFailure { model.show(it.message ?: "Olmadı", true) }
