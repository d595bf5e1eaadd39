package com.belnelia.app.model.srtla

import java.net.DatagramSocket

/**
 * Tek bir ağ üzerinden giden yol. `id` genellikle arayüz adıdır ("wlan0"); günlüklerde kullanılır.
 * `bind` bir UDP soketini bu yola bağlar.
 */
class SrtlaPath(
    val key: Any,
    @Volatile var id: String,
    val name: String,
    val rank: Int,
    val bind: (DatagramSocket) -> Unit,
)
