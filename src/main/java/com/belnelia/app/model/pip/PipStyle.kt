/*
 * PipStyle holds an overlay's position, size and look as floats, with defaults for every field.
 * toJson writes each field under its own name, and fromJson reads them back, taking missing keys
 * from a default instance. fromJson also clamps numbers to fixed ranges and swaps unknown shape or
 * aspect values for the defaults. fromString wraps parsing so that null or malformed text still
 * yields a usable style. ratio derives the height-to-width ratio from shape first, then aspect.
 */
package com.belnelia.app.model.pip

import org.json.JSONObject

/**
 * Overlay (PiP) stili; JSON anahtar isimleri alan adlarıyla aynı:
 * x, y, size, shape, aspect, corner, borderWidth, borderHex, glow, opacity, shadow, mirror, updated.
 */
data class PipStyle(
    val x: Float = 0.82f,
    val y: Float = 0.22f,
    val size: Float = 0.28f,
    val shape: String = "rounded",
    val aspect: String = "tall",
    val corner: Float = 18f,
    val borderWidth: Float = 2f,
    val borderHex: String = "#FFFFFF",
    val glow: Float = 0f,
    val opacity: Float = 1f,
    val shadow: Boolean = true,
    val mirror: Boolean = true,
    val updated: Double? = null,
) {
    /** Yükseklik/genişlik oranı. */
    val ratio: Float
        get() = when {
            // Shape is checked before aspect, so a circle with aspect "wide" still gets ratio 1.
            shape == "circle" -> 1f
            // For example, "wide" gives 0.5625, making height 9/16 of width, while the default
            // "tall" falls through to else and gives about 1.333.
            aspect == "wide" -> 9f / 16f
            aspect == "square" -> 1f
            else -> 4f / 3f
        }

    /**
     * Floats are widened to Double for JSONObject, and "updated" is written only when it is
     * non-null, so a null survives a round trip as a missing key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("x", x.toDouble())
        .put("y", y.toDouble())
        .put("size", size.toDouble())
        .put("shape", shape)
        .put("aspect", aspect)
        .put("corner", corner.toDouble())
        .put("borderWidth", borderWidth.toDouble())
        .put("borderHex", borderHex)
        .put("glow", glow.toDouble())
        .put("opacity", opacity.toDouble())
        .put("shadow", shadow)
        .put("mirror", mirror)
        .also { u -> updated?.let { u.put("updated", it) } }

    companion object {
        /** Hazır renkler (ad → hex). */
        val presets: List<Pair<String, String>> = listOf(
            "Beyaz" to "#FFFFFF",
            "Neon yeşil" to "#C6FF3D",
            "Neon pembe" to "#FF2BD6",
            "Neon mavi" to "#2BE4FF",
            "Kırmızı" to "#FF3B30",
            "Altın" to "#FFC83D",
            "Siyah" to "#000000",
        )

        /** Eksik alan → varsayılan, aralık dışı değer kırpılır, bilinmeyen shape/aspect → varsayılan. */
        fun fromJson(o: JSONObject?): PipStyle? {
            // Null input returns null rather than a default, and fromString turns that null into
            // PipStyle().
            if (o == null) return null
            val d = PipStyle()
            // Size 0.95 becomes 0.80, x of -0.2 becomes 0, and shape "hex" becomes "rounded",
            // while corner and borderHex are taken without range or format checks.
            return PipStyle(
                x = o.optDouble("x", d.x.toDouble()).toFloat().coerceIn(0f, 1f),
                y = o.optDouble("y", d.y.toDouble()).toFloat().coerceIn(0f, 1f),
                size = o.optDouble("size", d.size.toDouble()).toFloat().coerceIn(0.10f, 0.80f),
                shape = o.optString("shape", d.shape).takeIf { it in listOf("rounded", "circle", "square") } ?: d.shape,
                aspect = o.optString("aspect", d.aspect).takeIf { it in listOf("wide", "tall", "square") } ?: d.aspect,
                corner = o.optDouble("corner", d.corner.toDouble()).toFloat(),
                borderWidth = o.optDouble("borderWidth", d.borderWidth.toDouble()).toFloat().coerceIn(0f, 20f),
                borderHex = o.optString("borderHex", d.borderHex),
                glow = o.optDouble("glow", d.glow.toDouble()).toFloat().coerceIn(0f, 1f),
                opacity = o.optDouble("opacity", d.opacity.toDouble()).toFloat().coerceIn(0.20f, 1f),
                shadow = o.optBoolean("shadow", d.shadow),
                mirror = o.optBoolean("mirror", d.mirror),
                updated = if (o.has("updated")) o.optDouble("updated") else null,
            )
        }

        /** JSON string → PipStyle; bozuk/yoksa varsayılan. */
        fun fromString(s: String?): PipStyle {
            // runCatching absorbs the exception from unparseable text, so corrupt input gives the
            // defaults instead of failing.
            if (s == null) return PipStyle()
            return runCatching { fromJson(JSONObject(s)) }.getOrNull() ?: PipStyle()
        }
    }
}
