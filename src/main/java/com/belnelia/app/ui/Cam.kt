/*
 * Holds a camera entry's id, display name and detail text as a value.
 */
package com.belnelia.app.ui

private data class Cam(val id: String, val name: String, val detail: String)
