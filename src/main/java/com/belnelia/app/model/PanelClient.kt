/*
 * Wraps a panel's JSON-over-HTTP API: a PanelClient built from a base URL and bearer token turns
 * relative paths into URLs, builds authorized requests, runs them on the IO dispatcher and narrows
 * the parsed reply to an object or array. The path runs url, then request, then raw, then the
 * typed helpers. Each call passes the reply text through checkResponse before parseJson. The
 * companion functions send no bearer token and are used to obtain one, either by pairing directly
 * with a panel or by logging in through a cloud server that also returns the panel URL.
 */
package com.belnelia.app.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Panel API'si için OkHttp sarmalayıcısı. Her istek [baseUrl] altında ve
 * `Authorization: Bearer` [token] başlığıyla gönderilir.
 *
 * Tüm ağ işleri [Dispatchers.IO] üzerinde gerçekleşir.
 */
class PanelClient(val baseUrl: String, val token: String) {

    /**
     * Parsed once at construction, so a malformed baseUrl makes toHttpUrl throw here rather than
     * on the first request.
     */
    val base = baseUrl.trimEnd('/').toHttpUrl()

    /**
     * [path]'i taban URL'ye göre çözer: `?` öncesi kısım yol parçalarına bölünür,
     * sonrası olduğu gibi sorgu dizesi olarak eklenir.
     */
    fun url(path: String): HttpUrl {
        val q = path.indexOf('?')
        val builder = base.newBuilder()
        val pathOnly = if (q < 0) path else path.substring(0, q)
        // Each non-empty segment is appended to the base path and percent-encoded by OkHttp, so
        // "/devices//5/" adds "devices" and "5".
        pathOnly.trim('/').split('/').filter { it.isNotEmpty() }.forEach { builder.addPathSegment(it) }
        if (q >= 0) {
            // The query is taken as already encoded, so callers must escape values themselves;
            // "list?a=1&b=x" keeps "a=1&b=x" unchanged.
            builder.encodedQuery(path.substring(q + 1))
        }
        return builder.build()
    }

    /**
     * Authorization: Bearer [token] başlığını taşıyan bir istek üretir. Gövdesiz POST
     * çağrıları boş bir JSON nesnesi (`{}`) gönderir.
     */
    fun request(path: String, method: String = "GET", body: Map<String, Any?>? = null): Request {
        val req = Request.Builder().url(url(path)).header("Authorization", "Bearer $token")
        if (body != null) {
            // A supplied body is serialized to JSON for any method.
            req.method(method, body.toJson().toString().toRequestBody(Http.JSON))
        } else if (method == "POST") {
            // OkHttp rejects a POST without a body, so an empty JSON object is sent instead.
            req.method(method, "{}".toRequestBody(Http.JSON))
        } else if (method != "GET") {
            // Methods such as DELETE go out bodiless; a GET keeps the builder's default.
            req.method(method, null)
        }
        return req.build()
    }

    /**
     * İsteği gönderir, yanıtı [checkResponse] ile denetler ve gövdeyi JSON olarak
     * çözümleyip döndürür.
     */
    suspend fun raw(
        path: String,
        method: String = "GET",
        body: Map<String, Any?>? = null,
    ): Any? = withContext(Dispatchers.IO) {
        // use closes the response after the body has been read; a missing body is treated as empty
        // text.
        Http.client.newCall(request(path, method, body)).await().use { res ->
            val text = res.body?.string().orEmpty()
            checkResponse(res, text)
            parseJson(text)
        }
    }

    /**
     * A reply that is not a JSON object yields an empty JSONObject rather than an error, and the
     * same holds for getObj and getArr with their types.
     */
    suspend fun post(path: String, body: Map<String, Any?> = emptyMap()): JSONObject =
        raw(path, "POST", body) as? JSONObject ?: JSONObject()

    suspend fun getObj(path: String): JSONObject =
        raw(path, "GET") as? JSONObject ?: JSONObject()

    suspend fun getArr(path: String): JSONArray =
        raw(path, "GET") as? JSONArray ?: JSONArray()

    /**
     * The parsed reply is discarded; only checkResponse's handling of the status matters to
     * callers.
     */
    suspend fun delete(path: String) {
        raw(path, "DELETE")
    }

    companion object {
        /** pair/login çağrılarından dönen ortak shape: `{ token, deviceId, channel }`. */
        data class PairResult(
            val token: String,
            val deviceId: String,
            val channel: String?,
        )

        /** Panelle eşleşmeyi `app/pair` ucu üzerinden yapar. */
        suspend fun pair(
            panel: String,
            code: String,
            extra: Map<String, String>,
            device: Map<String, String>,
        ): PairResult = withContext(Dispatchers.IO) {
            /**
             * Later puts win, so device entries override extra entries with the same key, and
             * "code" overrides both.
             */
            val body = HashMap<String, String>(extra).apply { putAll(device); put("code", code) }
            val url = panel.trimEnd('/').toHttpUrl().newBuilder()
                .addPathSegments("app/pair").build()
            val req = Request.Builder().url(url)
                .post(body.toJson().toString().toRequestBody(Http.JSON)).build()
            Http.client.newCall(req).await().use { res ->
                val text = res.body?.string().orEmpty()
                checkResponse(res, text)
                val r = parseJson(text) as? JSONObject
                    ?: throw PanelError("Panelden beklenmeyen cevap")
                val tok = r.optString("token")
                // Only the token is required; a missing deviceId becomes an empty string through
                // optString.
                if (tok.isEmpty()) throw PanelError("Panelden beklenmeyen cevap")
                PairResult(tok, r.optString("deviceId"), r.optStringOrNull("channel"))
            }
        }

        /**
         * Bulut girişi: code ve cihaz bilgisini gönderir; cevaptaki panelUrl ile
         * (token, deviceId, channel) bilgisini birlikte döndürür.
         */
        suspend fun login(
            cloud: String,
            code: String,
            device: Map<String, String>,
        ): Pair<String, PairResult> = withContext(Dispatchers.IO) {
            val body = HashMap<String, String>(device).apply { put("code", code) }
            val url = cloud.trimEnd('/').toHttpUrl().newBuilder()
                .addPathSegments("api/app/login").build()
            val req = Request.Builder().url(url)
                .header("X-Belnelia-App", "1")
                .post(body.toJson().toString().toRequestBody(Http.JSON)).build()
            Http.client.newCall(req).await().use { res ->
                val text = res.body?.string().orEmpty()
                checkResponse(res, text)
                val r = parseJson(text) as? JSONObject
                    ?: throw PanelError("Sunucudan beklenmeyen cevap")
                val token = r.optString("token")
                val panelUrl = r.optString("panelUrl")
                // Both values are needed, since the caller receives the panel URL alongside the
                // token.
                if (token.isEmpty() || panelUrl.isEmpty()) throw PanelError("Sunucudan beklenmeyen cevap")
                panelUrl to PairResult(token, r.optString("deviceId"), r.optStringOrNull("channel"))
            }
        }
    }
}
