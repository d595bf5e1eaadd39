package com.belnelia.app.model

/** OBS sahne/kaynak adları. */
data class SceneNames(val live: String, val low: String, val brb: String)
