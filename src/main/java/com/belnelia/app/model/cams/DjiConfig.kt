/*
 * What DjiCamera needs to bring a DJI camera on air: the camera's Bluetooth address and model, the
 * hotspot it joins, the RTMP address and the video settings. DjiModel tells the models apart by
 * the model code at the start of their advertised manufacturer data; DjiStabilization is the
 * stabilization mode sent to models that have one.
 */
package com.belnelia.app.model.cams

/** Bir DJI kamera bağlantısının ayarları. */
data class DjiConfig(
    val address: String,
    val model: DjiModel,
    val ssid: String,
    val password: String,
    val rtmpUrl: String,
    val resolution: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val stabilization: DjiStabilization,
)

/** Desteklenen DJI kameralar; [code] reklamdaki model kodu. */
enum class DjiModel(
    val label: String,
    val code: Int,
    val hasStabilization: Boolean = false,
    val newProtocol: Boolean = false,
) {
    OSMO_ACTION_2("Osmo Action 2", 1),
    OSMO_ACTION_3("Osmo Action 3", 2, hasStabilization = true),
    OSMO_ACTION_4("Osmo Action 4", 3, hasStabilization = true),
    OSMO_ACTION_5_PRO("Osmo Action 5 Pro", 4, hasStabilization = true),
    OSMO_ACTION_6("Osmo Action 6", 5, hasStabilization = true, newProtocol = true),
    OSMO_360("Osmo 360", 6, hasStabilization = true),
    OSMO_POCKET_3("Osmo Pocket 3", 7),
    OSMO_POCKET_4("Osmo Pocket 4", 8, newProtocol = true),
    OSMO_POCKET_4_PRO("Osmo Pocket 4 Pro", 9, newProtocol = true),
    UNKNOWN("DJI kamera", -1);

    companion object {
        /** Üretici verisinin ilk iki baytı (küçük uçlu) model kodudur; DJI değilse null. */
        fun from(data: ByteArray): DjiModel? {
            if (data.size < 2) return null
            val code = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
            return entries.find { it.code == code }
        }
    }
}

/** Sabitleme modları; sayfa ilk üçünü sunar. */
enum class DjiStabilization(val label: String, val byte: Byte) {
    ROCK_STEADY("RockSteady", 1),
    ROCK_STEADY_PLUS("RockSteady+", 2),
    HORIZON_BALANCING("HorizonBalancing", 3),
    HORIZON_STEADY("HorizonSteady", 4),
    OFF("Kapalı", 0),
}
