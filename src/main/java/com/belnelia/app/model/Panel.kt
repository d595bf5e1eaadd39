/*
 * Bridges OkHttp and org.json for panel calls. await turns an enqueued request into a suspend call
 * whose failures become PanelError with a Turkish message, and checkResponse rejects non-200
 * replies using the body's "error" field. toJson builds request bodies from nested maps, and the
 * opt helpers treat missing, JSON null and empty values alike as null.
 */
package com.belnelia.app.model

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/* ---------------- yardımcılar ---------------- */

/** OkHttp çağrısını suspend yap; iptal edilirse isteği de iptal et. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Once the coroutine is cancelled, the failure caused by cancel() is not reported.
            if (!cont.isCancelled) cont.resumeWithException(PanelError(turkishNetError(e)))
        }
        override fun onResponse(call: Call, response: Response) {
            // If the coroutine was cancelled before this response is delivered, the response is
            // closed instead of leaked.
            cont.resume(response) { _, _, _ -> response.close() }
        }
    })
    cont.invokeOnCancellation { runCatching { cancel() } }
}

fun turkishNetError(e: Throwable): String = when (e) {
    is UnknownHostException -> "Sunucu bulunamadı (internet var mı?)"
    is SocketTimeoutException -> "Sunucu cevap vermedi"
    is ConnectException -> "Sunucuya bağlanılamadı"
    is SSLException -> "Güvenli bağlantı kurulamadı"
    else -> e.message ?: "Ağ hatası"
}

/** Metni JSON değerine çözer; boş/bozuk gövde → null. */
fun parseJson(text: String): Any? =
    runCatching { JSONTokener(text).nextValue() }.getOrNull()

/** 200 dışı yanıtta gövdedeki "error" mesajıyla, yoksa HTTP koduyla PanelError fırlatır. */
@Throws(PanelError::class)
fun checkResponse(r: Response, body: String) {
    // Only exactly 200 passes; a 404 with an empty body throws "Panel HTTP 404" with status 404.
    if (r.code != 200) {
        val err = (parseJson(body) as? JSONObject)?.optString("error")?.takeIf { it.isNotEmpty() }
            ?: "Panel HTTP ${r.code}"
        throw PanelError(err, r.code)
    }
}

/** Map'i (iç içe Map/List dahil) JSONObject'e çevirir. */
@Throws(JSONException::class)
fun Map<String, Any?>.toJson(): JSONObject = JSONObject().apply {
    for ((k, v) in this@toJson) put(k, wrap(v))
}

@Throws(JSONException::class)
private fun wrap(v: Any?): Any? = when (v) {
    // JSONObject.NULL keeps null entries, because putting a plain null would remove the key; map
    // keys are turned into strings.
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply { for ((k, x) in v) put("$k", wrap(x)) }
    is List<*> -> JSONArray().apply { for (x in v) put(wrap(x)) }
    else -> v
}

fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key).takeIf { it.isNotEmpty() }

fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

fun JSONObject.optBoolOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
