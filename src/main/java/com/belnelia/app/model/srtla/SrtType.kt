/*
 * Holds integer codes for SRT control packet types as compile-time constants. The object has no
 * behaviour of its own.
 */
package com.belnelia.app.model.srtla

/** SRT kontrol paketi tipleri. */
internal object SrtType {
    const val HANDSHAKE = 0x0
    const val KEEPALIVE = 0x1
    const val ACK = 0x2
    const val NAK = 0x3
    const val CONGESTION_WARNING = 0x4
    const val SHUTDOWN = 0x5
    const val ACK_ACK = 0x6
    const val DROP_REQ = 0x7
    const val PEER_ERROR = 0x8
}
