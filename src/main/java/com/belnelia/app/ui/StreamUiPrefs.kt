/*
 * Caches one Compose Boolean state per preference key, seeded from SharedPreferences, and writes
 * changes back so the toggles persist.
 */
package com.belnelia.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** SharedPreferences-erisimli Boolean MutableState helper'i. */
internal class StreamUiPrefs(private val sp: SharedPreferences) {
    private fun mutableBooleanState(key: String, default: Boolean): MutableState<Boolean> =
        mutableStateOf(sp.getBoolean(key, default))

    // Persisted UI toggle state cache: her anahtar icin ayni instance.
    private val states = HashMap<String, MutableState<Boolean>>()
    /**
     * The default matters only on a key's first access; later calls return the cached state
     * whatever default is passed.
     */
    fun state(key: String, default: Boolean = true): MutableState<Boolean> =
        states.getOrPut(key) { mutableBooleanState(key, default) }
    fun get(key: String, default: Boolean = true): Boolean = state(key, default).value
    /**
     * Updates the observed state first, then persists with apply, which writes asynchronously.
     */
    fun set(key: String, v: Boolean) { state(key).value = v; sp.edit().putBoolean(key, v).apply() }
    /**
     * Example: with nothing stored and default true, toggle stores false.
     */
    fun toggle(key: String, default: Boolean = true) = set(key, !get(key, default))
}
