/*
 * Tracks Android networks for each transport (cellular, Wi-Fi, Ethernet, and USB from API 31) with
 * one NetworkCallback each. An ordered map links each Network to an SrtlaPath that binds sockets
 * to that network. Availability adds a path, loss removes it, and every such change publishes a
 * full snapshot of active paths to the onChange given to start. Link property changes only update
 * a path's id in place and publish nothing. The map and onChange are guarded by lock because
 * callbacks arrive on ConnectivityManager threads, and stop clears onChange first so late
 * callbacks add nothing.
 */
package com.belnelia.app.model.srtla

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

/**
 * Bir yol = bir fiziksel ağ (ör. Wi-Fi gibi bir transport). Ağlar NetworkCallback ile izlenir.
 */

class SrtlaNetworks(context: Context) : SrtlaPathSource {
    private val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    // `active` ve `onChange` callback iş parçacıklarından erişilir; `lock` ile korunur.
    private val lock = Any()
    private val active = LinkedHashMap<Network, SrtlaPath>()
    private val callbacks = ArrayList<ConnectivityManager.NetworkCallback>()
    private var onChange: ((List<SrtlaPath>) -> Unit)? = null

    private class Transport(
        val type: Int,
        val name: String,
        val rank: Int,
    )

    /**
     * rank is copied unchanged into each SrtlaPath, and Ethernet and USB share the same value.
     */
    private val transports: List<Transport> = buildList {
        add(Transport(NetworkCapabilities.TRANSPORT_CELLULAR, "Hücresel", 0))
        add(Transport(NetworkCapabilities.TRANSPORT_WIFI, "Wi-Fi", 1))
        add(Transport(NetworkCapabilities.TRANSPORT_ETHERNET, "Ethernet", 2))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Transport(NetworkCapabilities.TRANSPORT_USB, "USB", 2))
        }
    }

    override fun start(onChange: (List<SrtlaPath>) -> Unit) {
        synchronized(lock) { this.onChange = onChange }
        for (t in transports) {
            val request = NetworkRequest.Builder()
                .addTransportType(t.type)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = add(network, t)
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = rename(network, lp)
                override fun onLost(network: Network) = remove(network)
                override fun onUnavailable() =
                    SrtlaLog.info("srtla: ${t.name} ağı yok")
            }
            try {
                // requestNetwork asks the system to bring the network up, not just report it. On a
                // SecurityException the same callback is registered passively with
                // registerNetworkCallback instead.
                cm.requestNetwork(request, cb)
                callbacks.add(cb)
            } catch (e: SecurityException) {
                // İzin eksikse yalnızca registerNetworkCallback ile dinlenir.
                SrtlaLog.info("srtla: requestNetwork izni yok (${t.name}), yalnız dinleniyor: ${e.message}")
                try {
                    cm.registerNetworkCallback(request, cb)
                    callbacks.add(cb)
                } catch (e: Exception) {
                    SrtlaLog.info("srtla: ${t.name} izlenemedi: $e")
                }
            } catch (e: Exception) {
                SrtlaLog.info("srtla: ${t.name} istenemedi: $e")
            }
        }
    }

    override fun stop() {
        synchronized(lock) {
            onChange = null
            active.clear()
        }
        callbacks.forEach {
            try {
                cm.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        callbacks.clear()
    }

    private fun add(network: Network, t: Transport) {
        // The interface name may not be known yet at onAvailable. A placeholder built from the
        // Network's string form is used until onLinkPropertiesChanged replaces it.
        val ifname = cm.getLinkProperties(network)?.interfaceName ?: "net$network"
        val path = SrtlaPath(
            key = network,
            id = ifname,
            name = t.name,
            rank = t.rank,
            bind = { socket ->
                // Soketi bu ağa bağlar.
                network.bindSocket(socket)
            },
        )
        synchronized(lock) {
            // Ignores callbacks that arrive after stop (onChange is null) and repeated onAvailable
            // calls for a network already tracked, so an existing path is never replaced.
            if (onChange == null || active.containsKey(network)) return
            active[network] = path
        }
        SrtlaLog.info("srtla: ${t.name} ($ifname) available")
        publish()
    }

    private fun rename(network: Network, lp: LinkProperties) {
        val iface = lp.interfaceName ?: return
        val path = synchronized(lock) { active[network] } ?: return
        path.id = iface
    }

    private fun remove(network: Network) {
        val removed = synchronized(lock) { active.remove(network) }
        // Loss of an untracked network publishes nothing.
        if (removed == null) return
        SrtlaLog.info("srtla: network $network lost")
        publish()
    }

    private fun publish() {
        val snapshot: List<SrtlaPath>
        val cb: ((List<SrtlaPath>) -> Unit)?
        synchronized(lock) {
            // The snapshot and callback are read under the lock but invoked outside it, so
            // onChange runs without holding lock and may call back into this class.
            snapshot = active.values.toList()
            cb = onChange
        }
        cb?.invoke(snapshot)
    }
}
