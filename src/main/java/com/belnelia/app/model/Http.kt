package com.belnelia.app.model

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/** Paylaşılan OkHttp istemcileri: panel istekleri ve okuma zaman aşımı olmayan SSE akışı. */
object Http {
    val JSON = "application/json; charset=utf-8".toMediaType()
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /** SSE akışı saatlerce açık kalır; okuma zaman aşımı kapalı. */
    val sse: OkHttpClient = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
}
