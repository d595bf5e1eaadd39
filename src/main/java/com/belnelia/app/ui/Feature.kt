/*
 * Holds a feature's key, title and detail text as a value.
 */
package com.belnelia.app.ui

private data class Feature(
    val key: String,
    val title: String,
    val detail: String,
)
