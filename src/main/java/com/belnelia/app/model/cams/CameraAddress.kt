/*
 * Resolves this device's camera guest on the panel and makes it visible in OBS. cameraAddress
 * matches a camera guest by the id pinned in shared preferences, then by name, or creates one, and
 * returns its RTMP URL and id. addCameraToObs takes that id and name to place the source in the
 * live scene and in the settings source list.
 */
package com.belnelia.app.model.cams

import android.content.Context

import com.belnelia.app.model.AppModel
import com.belnelia.app.model.PanelError
import com.belnelia.app.model.objects

import org.json.JSONArray
import org.json.JSONObject

/**
 * Telefon RTMP ile yayın atacağı panel adresini alır ve cihaza
 * sabitler (cam.guest.<deviceKey> → guestId). Kayıtlı kimlik bulunamazsa
 * aynı ada sahip bir kamera aranır; o da yoksa yeni kayıt oluşturulur.
 */
suspend fun AppModel.cameraAddress(deviceKey: String, name: String): CamAddress {
    val prefs = context.getSharedPreferences("belnelia", Context.MODE_PRIVATE)
    fun key() = "cam.guest.$deviceKey"

    // Only guests of kind "camera" count, and a stored id match wins over a name match.
    suspend fun find(): JSONObject? {
        val guests = (getJSON("api/guests") as? JSONArray)?.objects().orEmpty()
        val cams = guests.filter { it.optString("kind") == "camera" }
        val saved = prefs.getString(key(), null)
        return cams.find { it.optString("id") == saved }
            ?: cams.find { it.optString("name") == name }
    }

    var g = find()
    if (g == null) {
        val created = post("api/guests", mapOf("name" to name, "kind" to "camera"))
        // Pinning the new id first lets the second find() match by id, even if another camera has
        // the same name.
        prefs.edit().putString(key(), created.optString("id")).apply()
        g = find()
    }
    val id = g?.optString("id")?.ifEmpty { null } ?: throw PanelError("Kamera adresi alınamadı")
    val rtmp = g.optJSONObject("urls")?.optString("rtmp")?.ifEmpty { null }
        ?: throw PanelError("Kamera adresi alınamadı")
    // Re-pins the id, which matters when the match came by name rather than by the stored key.
    prefs.edit().putString(key(), id).apply()
    return CamAddress(rtmp, id, g.optString("name").ifEmpty { name })
}

/**
 * Kamerayı OBS'e koyup Kaynak ekranında adıyla görünür kılar.
 */
suspend fun AppModel.addCameraToObs(id: String, name: String) {
    val source = "Kamera: $name"

    // Zaten OBS'te varsa yeniden koymayız.
    val cams = runCatching { getJSON("api/cams") as? JSONObject }.getOrNull()
    // If the cams request fails, both lists are empty, so the to-obs post is always tried.
    val onObs = sourceList(cams, "cams") + sourceList(cams, "available")
    // A failed placement throws, so the user is not told the camera is live.
    if (source !in onObs) {
        post("api/guests/$id/to-obs", mapOf("scene" to scenes.live))
    }

    // Kaynak ekranında görünecek kaynaklar listesine eklenir. A failed or unexpected fetch throws
    // rather than posting a list that holds only the new source over the existing ones.
    val settings = getJSON("api/settings") as JSONObject
    val sources = settings.optJSONObject("cams")?.optJSONArray("sources")?.strings().orEmpty().toMutableList()
    if (source !in sources) {
        sources += source
        // The whole list is sent back, so existing entries stay; a failed post throws.
        post("api/settings", mapOf("cams" to mapOf("sources" to sources)))
    }
    show("$name yayında — Kaynak → Harici kameralar'dan geçebilirsin")
}

private fun Any?.strings(): List<String> =
    (this as? JSONArray)?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty()

private fun sourceList(cams: JSONObject?, key: String): List<String> =
    cams?.optJSONArray(key)?.strings().orEmpty()
