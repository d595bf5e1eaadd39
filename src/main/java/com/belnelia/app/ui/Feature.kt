/*
 * Holds a feature's key, title and detail text as a value.
 */
package com.belnelia.app.ui

internal data class Feature(
    val key: String,
    val title: String,
    val detail: String,
)
