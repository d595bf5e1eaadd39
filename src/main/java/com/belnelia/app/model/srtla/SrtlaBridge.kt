/*
 * Runs one SrtlaClient at a time behind a suspending start. The start call resolves the server,
 * waits for the client's ready or error callback, and returns a local srt URL on the loopback
 * address. A shared lock guards the current client and the pending start callback. Each callback
 * from the inner Delegate first compares the reporting client with the current one by identity, so
 * late events from a stopped client are dropped. stopClient is the single teardown path: it clears
 * state under the lock, stops the client, empties the link list and fails any waiting start.
 */
package com.belnelia.app.model.srtla

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Uygulama ile SrtlaClient arasındaki köprü: SRTLA tünelini başlatır, durdurur ve
 * bağlantı durumunu yayınlar.
 */
class SrtlaBridge(context: Context) {
    private companion object {
        const val TAG = "srtla"
    }

    init {
        // Routes SrtlaLog output to Logcat under the srtla tag as soon as the bridge is created.
        SrtlaLog.sink = { Log.i(TAG, it) }
    }

    /** true ise sunucu adı çözülürken IPv4 adresi tercih edilir; [start] çağrısından önce atanmalı. */
    @Volatile
    var resolveIPv4: Boolean = true
    /** Tünel başlatıldıktan sonra düştüğünde ana iş parçacığında çağrılır. */
    @Volatile
    var onError: ((String) -> Unit)? = null

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards client and pending; the stored callbacks are always invoked after the lock is
     * released.
     */
    private val lock = Any()

    /**
     * Non-null from the moment start claims the slot, before the tunnel is ready, until teardown.
     */
    private var client: SrtlaClient? = null
    /** Bekleyen [start] çağrısının geri çağrısı: yerel port ile ya da hata ile tamamlanır. */
    private var pending: ((Result<Int>) -> Unit)? = null

    private val _links = MutableStateFlow<List<SrtlaLink>>(emptyList())
    /** Bağlı her ağın (bağdaştırıcı başına bir bağlantı) anlık durumu. */
    val links: StateFlow<List<SrtlaLink>> = _links.asStateFlow()

    fun isRunning(): Boolean = synchronized(lock) { client != null }

    /**
     * SRTLA sunucusuna bağlanır ve yerel SRT adresini döndürür:
     * `srt://127.0.0.1:<port><yol>?<sorgu>`. Hata veya zaman aşımında [SrtlaException]
     * fırlatır; çağrı iptal edilirse tünel durdurulur.
     */
    suspend fun start(srtlaUrl: String, timeoutMs: Long = 10_000): String {
        val parsed = parseUrl(srtlaUrl) ?: throw SrtlaException("Geçersiz SRTLA adresi")
        val delegate = Delegate()
        // Aynı anda yalnızca bir istemci çalışabilir.
        val newClient = synchronized(lock) {
            // A second start fails at once rather than replacing the running client.
            if (client != null) throw SrtlaException("SRTLA zaten çalışıyor")
            // The slot is claimed before name resolution, so a stop during resolution clears it
            // and the check below notices.
            SrtlaClient(SrtlaNetworks(appContext), delegate).also { client = it }
        }
        try {
            val address = withContext(Dispatchers.IO) { resolve(parsed.host, parsed.port) }
            val srtPort = suspendCancellableCoroutine<Int> { cont ->
                val registered = synchronized(lock) {
                    // If stop ran while the name was resolving, client no longer matches, and
                    // newClient is never started.
                    if (client !== newClient) {
                        false
                    } else {
                        // Exactly one of srtlaReady, srtlaError or stopClient takes this under the
                        // lock and completes it.
                        pending = { result -> cont.resumeWith(result) }
                        true
                    }
                }
                if (!registered) {
                    // Bu arada stop() çağrıldı.
                    cont.resumeWithException(SrtlaException("SRTLA durduruldu"))
                    return@suspendCancellableCoroutine
                }
                // Cancelling the caller tears down through stop, which also fails pending.
                cont.invokeOnCancellation { stop() }
                newClient.start(address, timeoutMs)
            }
            val query = parsed.query?.let { "?$it" }.orEmpty()
            return "srt://127.0.0.1:$srtPort${parsed.path}$query"
        } catch (t: Throwable) {
            // Any failure, including cancellation, runs teardown; stopClient does nothing if this
            // client was already cleared.
            stopClient(newClient)
            // SrtlaException ve iptal olduğu gibi yayılır; diğer hatalar sarılır.
            if (t is SrtlaException || t is CancellationException) throw t
            throw SrtlaException("SRTLA bağlanamadı: ${t.message ?: t}")
        }
    }

    fun stop() {
        // The client is read under the lock but stopped outside it, since stopClient takes the
        // lock itself and re-checks identity.
        synchronized(lock) { client }?.let { stopClient(it) }
    }

    /** Çalışan istemcinin tıkanıklık sayıları; istemci yoksa null. */
    fun congestion(): Pair<Int, Int>? = synchronized(lock) { client }?.congestion()

    /** İstemcinin toplam bayt sayısı; istemci yoksa 0. */
    fun totalBytes(): Long = synchronized(lock) { client }?.totalByteCount() ?: 0L

    private fun stopClient(c: SrtlaClient) {
        var cb: ((Result<Int>) -> Unit)? = null
        synchronized(lock) {
            // Only the first teardown for a given client proceeds; later or stale calls return
            // here.
            if (client !== c) return
            client = null
            cb = pending
            pending = null
        }
        c.stop()

        _links.value = emptyList()
        // Bekleyen başlatma çağrısı hata ile tamamlanır.
        cb?.invoke(Result.failure(SrtlaException("SRTLA durduruldu")))
    }

    private inner class Delegate : SrtlaClientDelegate {
        override fun srtlaReady(client: SrtlaClient, port: Int) {
            val cb = synchronized(lock) {
                if (this@SrtlaBridge.client !== client) {
                    return
                }
                // Taking pending means a second ready event finds null and completes nothing.
                pending.also { pending = null }
            }
            cb?.invoke(Result.success(port))
        }

        override fun srtlaError(client: SrtlaClient, message: String) {
            val cb = synchronized(lock) {
                if (this@SrtlaBridge.client !== client) return
                pending.also { pending = null }
            }
            // cb == null: the tunnel went down after start completed, so tear down
            // and report on the main thread.
            if (cb != null) cb(Result.failure(SrtlaException("SRTLA bağlanamadı: $message")))
            else {
                // The bridge is cleared before onError is posted.
                stopClient(client)
                main.post { onError?.invoke(message) }
            }
        }

        override fun srtlaStats(client: SrtlaClient, stats: List<SrtlaConnectionStatistics>) {
            if (synchronized(lock) { this@SrtlaBridge.client !== client }) return
            // With usages 300 and 100 the total is 400, giving shares of 75 and 25; a zero total
            // gives 0 for every link.
            val total = stats.sumOf { it.usage }
            _links.value = stats.map {
                SrtlaLink(
                    id = it.id,
                    name = it.name,
                    sharePercent = if (total > 0) (it.usage * 100.0 / total).roundToInt() else 0,
                    registered = it.registered,
                    usageBytes = it.usage,
                    rttMs = it.rtt,
                )
            }
        }

    }

    /** Ayrıştırılmış host, port, yol ve sorgu. */
    private class ParsedUrl(val host: String, val port: Int, val path: String, val query: String?)

    private fun parseUrl(raw: String): ParsedUrl? {
        /**
         * Text before :// is not checked; input without :// becomes empty and yields null.
         */
        val withoutScheme = raw.trim().substringAfter("://", "")
        if (withoutScheme.isEmpty()) return null
        val query = withoutScheme.substringAfter('?', "").takeIf { it.isNotEmpty() }
        val authorityAndPath = withoutScheme.substringBefore('?')
        val authority = authorityAndPath.substringBefore('/')
        /**
         * The path keeps its leading slash, or is empty when nothing follows the authority.
         */
        val path = authorityAndPath.substring(authority.length)
        val host: String
        val portText: String
        /**
         * The host is taken without its brackets, and a port is read only after ']:'.
         */
        if (authority.startsWith("[")) { // [IPv6]:port
            host = authority.substringAfter('[').substringBefore(']')
            portText = authority.substringAfter("]:", "")
        } else {
            // A host without ':' stays whole, but portText is then empty, so parsing fails.
            host = authority.substringBeforeLast(':')
            portText = authority.substringAfterLast(':', "")
        }
        /**
         * A port is required: host:5000 gives 5000, while host or host:abc gives null.
         */
        val port = portText.toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65535) return null
        return ParsedUrl(host, port, path, query)
    }

    /** Sunucu adını çözer (engelleyici, IO'da çağrılır); [resolveIPv4] açıksa ilk IPv4 adresi tercih edilir. */
    private fun resolve(host: String, port: Int): InetSocketAddress {
        val all = try {
            // getAllByName returns a non-empty array or throws, so first() below always has an
            // element.
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            throw SrtlaException("SRTLA bağlanamadı: sunucu adı çözülemedi ($host)")
        }
        // With resolveIPv4 set, the first IPv4 address is used; otherwise, or if none exists, the
        // first address of any family is used.
        val ip = if (resolveIPv4) all.firstOrNull { it is Inet4Address } ?: all.first()
        else all.first()
        return InetSocketAddress(ip, port)
    }
}
