/*
 * Speaks Turkish turn-by-turn prompts for a Journey through Android TextToSpeech. Each update call
 * finds the distance to the next maneuver, picks the nearest distance band not yet used for that
 * maneuver and speaks a sentence built by phrase and distance, recording the band in spoken.
 * announceNow speaks on demand without consulting that record. Nothing is spoken until the engine
 * reports successful initialization.
 */
package com.belnelia.app.model

import android.content.Context
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Hafif sesli navigasyon: açıkken, aktif "Yolda" oturumunun bir sonraki manevrasını
 * eşik geçilince seslendirir (TTS). Otomatik aşamalar ('Şimdi' < 60m < 250m < 1 km)
 * bir kez, ek olarak uygulama-içi tekrar için "N metre sonra X".
 */
class NavVoice(context: Context) {
    private val prefs = context.getSharedPreferences("belnelia", Context.MODE_PRIVATE)
    /**
     * Persisted under "navVoice" and on by default; turning it off cuts the sentence being spoken.
     */
    var enabled: Boolean = prefs.getBoolean("navVoice", true)
        set(v) { field = v; prefs.edit().putBoolean("navVoice", v).apply(); if (!v) tts.stop() }
    /** Sesli rehber yalnız açık VE bir "Yolda" oturumu aktifken seslenir. */
    var active: Boolean = false
        set(v) { field = v; if (!v) tts.stop() }

    private var ready = false
    private lateinit var tts: TextToSpeech
    init {
        tts = TextToSpeech(context.applicationContext) { st ->
            ready = st == TextToSpeech.SUCCESS
            if (ready) runCatching { tts.language = Locale("tr", "TR") }
        }
    }
    private var arrivedSaid = false
    // manevra başına geçilmiş aşamalar (0: ≤1 km, 1: ≤250 m, 2: 'şimdi')
    private val spoken = HashMap<String, MutableSet<Int>>()

    /** Gerekirse o anki manevra için bir cümle seslendirir. */
    fun update(j: Journey?) {
        if (!enabled || !active || j == null || j.hidden) {
            // Only a missing journey resets the memory, so pausing or hiding does not replay bands
            // on resume.
            if (j == null) { spoken.clear(); arrivedSaid = false }
            return
        }
        if (j.arrived) {
            if (!arrivedSaid) { arrivedSaid = true; say("Hedefinize ulaştınız: ${j.final ?: ""}") }
            return
        }
        arrivedSaid = false
        val t = j.turn ?: return
        val text = t.text ?: return
        // Metres are preferred and kilometres are multiplied by 1000; with neither, nothing is
        // said.
        val m = t.m ?: (t.km?.times(1000.0)) ?: return
        val key = text + "|" + (t.name ?: "")
        val stages = spoken.getOrPut(key) { mutableSetOf() }
        val phrase = phrase(text, t.name)
        when {
            // A nearer band also marks the farther ones, so a distance that grows again does not
            // replay them. Exactly 60 m counts as "now", and nothing is said above 1000 m; 180 m
            // fires the middle band as "200 metre sonra ...".
            m <= 60  && !stages.contains(2) -> { stages.addAll(listOf(0, 1, 2)); say("Şimdi $phrase") }
            m > 60 && m <= 250 && !stages.contains(1) -> { stages.addAll(listOf(0, 1)); say("${distance(m)} sonra $phrase") }
            m > 250 && m <= 1000 && !stages.contains(0) -> { stages.add(0); say("${distance(m)} sonra $phrase") }
        }
        // Past 30 maneuvers, everything except the current maneuver is forgotten.
        if (spoken.size > 30) { spoken.clear(); spoken[key] = stages }
    }

    /** "Şimdi bildir" — o anki manevrayı şimdi seslendir. */
    fun announceNow(j: Journey?) {
        val t = j?.turn
        val text = t?.text
        val m = t?.m ?: t?.km?.let { it * 1000.0 }
        if (t == null || text == null || m == null) {
            say("Sesli navigasyon açık"); return
        }
        val p = phrase(text, t.name)
        // Unlike update, this ignores enabled and active.
        say(if (m <= 60) "Şimdi $p" else "${distance(m)} sonra $p")
    }

    private fun say(text: String) {
        if (!ready) return
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav")
    }

    companion object {
        /**
         * From 1 km it uses one decimal with a comma (2400 → "2,4 kilometre"). Below that it
         * rounds to hundreds from 300 m, fifties from 100 m and tens otherwise, with a floor of
         * 10: 130 → 150, 4 → 10.
         */
        fun distance(m: Double): String = if (m >= 1000) "${"%.1f".format(Locale.US, m / 1000)} kilometre".replace(".", ",") else {
            val r = when { m >= 300 -> Math.round(m / 100) * 100.0; m >= 100 -> Math.round(m / 50) * 50.0; else -> Math.round(m / 10) * 10.0 }
            "${r.coerceAtLeast(10.0).toInt()} metre"
        }
        fun phrase(t: String, street: String?): String {
            val st = street?.takeIf { it.isNotEmpty() }
            val onSt = if (st != null) "$st istikametine doğru " else ""
            return when {
                // Prefixes are tested before suffixes, so "yol sonunda sola dön" takes this
                // branch. An empty street counts as none, and unmatched text comes back unchanged.
                t.startsWith("yol sonunda ") -> "yol sonunda $onSt${t.removePrefix("yol sonunda ").trim()} dönün"
                t.startsWith("göbekte") -> "göbekte ${t.removePrefix("göbekte ")}tan ${if (st != null) "$st istikametine " else ""}çıkın"
                t.startsWith("ayrımda ") -> "ayrımda $onSt${t.removePrefix("ayrımda ")} devam edin"
                t == "düz devam" || t == "devam" -> "${if (st != null) "$st istikametinde " else ""}düz devam edin"
                t.endsWith(" dön") -> "$onSt${t.dropLast(4)} dönün"
                t.endsWith(" katıl") -> "$onSt${t.dropLast(6)} katılın".replace("  ", " ")
                t.endsWith(" gir") -> "${t}in"
                t.endsWith(" çık") -> "${t}ın"
                t == "durağa varış" -> "durağa varıyorsunuz"
                else -> t
            }
        }
    }
}
