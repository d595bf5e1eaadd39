/*
 * Supplies the full current path list to onChange on every change, until stop.
 */
package com.belnelia.app.model.srtla

/**
 * Etkin `SrtlaPath` kümesini izleyen kaynak; küme değiştikçe `onChange` çağrılır.
 */
interface SrtlaPathSource {
    fun start(onChange: (List<SrtlaPath>) -> Unit)

    fun stop()
}
