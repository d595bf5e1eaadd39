/*
 * Turns the panel's status JSON into one immutable snapshot for the UI. parse reads the nested
 * obs, switcher, kick, feeds, gps, irl and journey objects. A missing section gives false, null or
 * empty values rather than an error, so a partial payload still yields a full PanelState.
 */
package com.belnelia.app.model

import org.json.JSONObject

/**
 * feeds has a default but the fields after it do not, so a positional call cannot skip it; parse
 * passes every field by name.
 */
data class PanelState(
    val obsConnected: Boolean,
    val streaming: Boolean,
    val scene: String?,
    val scenes: List<String>,
    val durationMs: Double,
    val privacy: Boolean,
    val autoEnabled: Boolean,
    val viewers: Double?,
    val kickConnected: Boolean,
    val phoneFeed: Feed?,
    /** Panelin çoklu-beslem haritası. */
    val feeds: Map<String, Feed> = emptyMap(),
    /** Panel GPS bildirimi (varsa). */
    val kmh: Double?,
    val place: String?,
    val sos: Boolean,
    val journey: Journey?,
) {
    companion object {
        fun parse(o: JSONObject): PanelState {
            // A missing obs or switcher section is swapped for an empty object, so its flags read
            // as false and its optional values fall back to their defaults.
            val obs = o.optJSONObject("obs") ?: JSONObject()
            val sw = o.optJSONObject("switcher") ?: JSONObject()
            // kick stays nullable: with no kick section, viewers is null and kickConnected is
            // false.
            val kick = o.optJSONObject("kick")
            // mainPath picks which feed counts as the phone feed; without it the key "live" is
            // used.
            val mainPath = o.optStringOrNull("mainPath") ?: "live"
            // phoneFeed is the one entry of feeds under mainPath; for example, mainPath "live"
            // reads feeds.live. A missing or non-object entry gives null.
            val phoneFeed = o.optJSONObject("feeds")?.optJSONObject(mainPath)?.let {
                Feed(it.optBoolean("online"), it.optDoubleOrNull("kbps"), it.optDoubleOrNull("rttMs"))
            }
            val gps = o.optJSONObject("gps")
            // The journey name prefers the "final" key over "name"; stops default to an empty list
            // and turn to null.
            val journey = o.optJSONObject("journey")?.let { j ->
                Journey(
                    hidden = j.optBoolean("hidden"),
                    final = j.optStringOrNull("final") ?: j.optStringOrNull("name"),
                    km = j.optDoubleOrNull("km"),
                    left = j.optStringOrNull("left"),
                    totalLeftKm = j.optDoubleOrNull("totalLeftKm"),
                    etaFinal = j.optDoubleOrNull("etaFinal"),
                    pct = j.optDoubleOrNull("pct"),
                    arrived = j.optBoolean("arrived"),
                    stops = j.optJSONArray("stops")?.objects()?.map { s ->
                        JourneyStop(s.optString("name"), s.optBoolean("done"), s.optBoolean("current"))
                    } ?: emptyList(),
                    turn = j.optJSONObject("turn")?.let { t ->
                        JourneyTurn(
                            t.optStringOrNull("arrow"), t.optStringOrNull("text"),
                            t.optStringOrNull("name"), t.optDoubleOrNull("m"), t.optDoubleOrNull("km"),
                        )
                    },
                    start = j.optStringOrNull("start"), pathRev = j.optDoubleOrNull("pathRev"),
                )
            }
            // durationMs maps a NaN result to 0.0. The feeds map keeps every key whose value is an
            // object and drops the rest, so it can hold more entries than phoneFeed.
            return PanelState(
                obsConnected = obs.optBoolean("connected"),
                streaming = obs.optBoolean("streaming"),
                scene = obs.optStringOrNull("scene"),
                scenes = obs.optJSONArray("scenes")?.strings() ?: emptyList(),
                durationMs = obs.optDouble("durationMs", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                privacy = sw.optBoolean("privacy"),
                autoEnabled = sw.optBoolean("enabled"),
                viewers = kick?.optDoubleOrNull("viewers"),
                kickConnected = kick?.optBoolean("connected") ?: false,
                feeds = o.optJSONObject("feeds")?.let { f ->
                    f.keys().asSequence().mapNotNull { k ->
                        f.optJSONObject(k)?.let { k to Feed(it.optBoolean("online"), it.optDoubleOrNull("kbps"), it.optDoubleOrNull("rttMs")) }
                    }.toMap()
                } ?: emptyMap(),
                phoneFeed = phoneFeed,
                kmh = gps?.optDoubleOrNull("kmh"),
                place = gps?.optStringOrNull("place"),
                sos = o.optJSONObject("irl")?.optBoolean("sos") ?: false,
                journey = journey,
            )
        }
    }
}
