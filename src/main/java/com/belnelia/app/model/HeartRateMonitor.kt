package com.belnelia.app.model

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** Bluetooth nabız kemeri (standart Heart Rate servisi). */
class HeartRateMonitor(private val context: Context, private val store: Store) {
    val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    var connectedName: String? = null; private set
    val freshBpm: Int? get() = null

    fun hasPermission() = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun autoConnect() {}
}
