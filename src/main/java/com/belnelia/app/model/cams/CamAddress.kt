package com.belnelia.app.model.cams

/** Panelin bu kamera için verdiği RTMP adresi, konuk kimliği ve adı. */
data class CamAddress(val rtmp: String, val id: String, val name: String)
