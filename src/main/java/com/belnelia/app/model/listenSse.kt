/*
 * Streams server-sent events from the panel. After a 200 response it marks the model connected,
 * then groups lines into event/data blocks and dispatches each block on the main thread. A job
 * completion handler cancels the call so that a blocked read ends.
 */
package com.belnelia.app.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Reads server-sent events from the panel's `api/events` stream and hands each
 * one to the model on the main thread. Ends with a [PanelError] once the stream closes.
 */
internal suspend fun CoroutineScope.listenSse(client: PanelClient, model: AppModel) {
    val request = client.request("api/events")
        .newBuilder()
        .header("Accept", "text/event-stream")
        .build()

    val call = Http.sse.newCall(request)
    // Cancelling the OkHttp call when the job completes stops the blocking read.
    val cancellation = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }

    try {
        call.await().use { response ->
            if (response.code != 200) {
                throw PanelError("Panel HTTP ${response.code}", response.code)
            }

            withContext(Dispatchers.Main) { markConnected(model) }

            val source = response.body?.source()
                ?: throw PanelError("Bağlantı kapandı")

            var event = "message"
            val data = StringBuilder()

            while (isActive) {
                // Null means the server closed the stream; cancellation ends the loop through
                // isActive.
                val raw = source.readUtf8Line() ?: break

                when {
                    raw.isEmpty() -> {
                        // The SSE format emits a blank separator line after every complete event.
                        if (data.isNotEmpty()) {
                            val currentEvent = event
                            val currentData = data.toString()
                            withContext(Dispatchers.Main) { handleEvent(model, currentEvent, currentData) }
                        }
                        // Reset after every blank line, so blocks without data are dropped and
                        // event names never carry over.
                        event = "message"
                        data.setLength(0)
                    }
                    raw.startsWith("event:") -> event = raw.substring(6).trim()
                    // Data lines are trimmed and joined without separators: 'data: a' then 'data:
                    // b' yields 'ab'.
                    raw.startsWith("data:") -> data.append(raw.substring(5).trim())
                }
            }
        }

        // A clean end of stream is still reported as a PanelError, so this function never returns
        // normally.
        throw PanelError("Bağlantı kapandı")
    } finally {
        cancellation?.dispose()
    }
}
