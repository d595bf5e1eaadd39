package com.belnelia.app.model

/** 定位点：经纬度、速度（可为 null）与精度。 */
data class Fix(val lat: Double, val lon: Double, val speed: Float?, val acc: Float)
