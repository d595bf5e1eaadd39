package com.belnelia.app.model

/** Konum noktası: enlem, boylam, hız (null olabilir) ve doğruluk. */
data class Fix(val lat: Double, val lon: Double, val speed: Float?, val acc: Float)
