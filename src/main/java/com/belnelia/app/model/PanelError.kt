package com.belnelia.app.model

/** Panel/ağ hatasını taşır. */
class PanelError(message: String, val status: Int = 0) : Exception(message)
