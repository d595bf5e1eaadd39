package com.belnelia.app.model

import org.json.JSONObject

/**
 * Telefondan yayın ayarları. [quality] ("1080p30" gibi) ve [bitrateKbps] boşsa
 * panelin verdiği hedef kullanılır.
 */
data class StreamPrefs(
    val proto: String = "srt",
    val quality: String? = null,
    val bitrateKbps: Int? = null,
    val adaptive: Boolean = true,
    val landscape: Boolean = true,
) {
    fun toJson(): String = JSONObject()
        .put("proto", proto).put("quality", quality ?: JSONObject.NULL)
        .put("bitrateKbps", bitrateKbps ?: JSONObject.NULL)
        .put("adaptive", adaptive).put("landscape", landscape).toString()

    /** Panel hedefine bu ayarları uygular. */
    fun apply(t: AppModel.StreamTarget): AppModel.StreamTarget {
        val q = QUALITIES[quality]
        return t.copy(
            width = q?.first ?: t.width, height = q?.second ?: t.height, fps = q?.third ?: t.fps,
            bitrate = bitrateKbps?.let { it * 1000 } ?: t.bitrate,
        )
    }

    companion object {
        val PROTOS = listOf("rtmp", "srt", "srtla")
        /** Kalite adı → (genişlik, yükseklik, fps). */
        val QUALITIES = linkedMapOf(
            "720p30" to Triple(1280, 720, 30), "720p60" to Triple(1280, 720, 60),
            "1080p30" to Triple(1920, 1080, 30), "1080p60" to Triple(1920, 1080, 60),
        )

        /** Bozuk ya da eksik metinde varsayılanlar kullanılır. */
        fun fromJson(text: String?): StreamPrefs {
            val j = text?.let { parseJson(it) as? JSONObject } ?: return StreamPrefs()
            val d = StreamPrefs()
            return StreamPrefs(
                proto = j.optStringOrNull("proto")?.takeIf { it in PROTOS } ?: d.proto,
                quality = j.optStringOrNull("quality")?.takeIf { it in QUALITIES },
                bitrateKbps = if (j.isNull("bitrateKbps")) null else j.optInt("bitrateKbps").takeIf { it > 0 },
                adaptive = j.optBoolOrNull("adaptive") ?: d.adaptive,
                landscape = j.optBoolOrNull("landscape") ?: d.landscape,
            )
        }
    }
}
