/*
 * Names the integer codes of SRTLA packet types and tests whether a value is one of them.
 */
package com.belnelia.app.model.srtla

/**
 * SRTLA packet types.
 */
object SrtlaType {
    const val KEEPALIVE = 0x1000
    const val ACK = 0x1100
    const val REG1 = 0x1200
    const val REG2 = 0x1201
    const val REG3 = 0x1202
    const val REG_ERR = 0x1210
    const val REG_NGP = 0x1211
    const val REG_NAK = 0x1212

    /**
     * Any value outside the eight listed codes returns false.
     */
    fun isSrtla(type: Int): Boolean = type in listOf(
        KEEPALIVE, ACK, REG1, REG2, REG3, REG_ERR, REG_NGP, REG_NAK
    )
}
