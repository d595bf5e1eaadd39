/*
 * Forwards each SRTLA link list emitted by a flow to the stream engine.
 */
package com.belnelia.app.model

import com.belnelia.app.model.srtla.SrtlaLink
import kotlinx.coroutines.flow.FlowCollector

/** Gelen SRTLA bağlantı listesini motora aktarır. */
internal class StreamEngineLinkCollector(private val engine: StreamEngine) :
    FlowCollector<List<SrtlaLink>> {
    override suspend fun emit(value: List<SrtlaLink>) {
        // Each emission is handed over as a whole list, in the order the flow emits.
        engine.links = value
    }
}
