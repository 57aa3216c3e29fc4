/*
 * A default-network callback that keeps one volatile flag. The builder seeds the flag from whether
 * ConnectivityManager reports an active network, then registers the monitor on the given handler
 * so onAvailable and onLost flip it from that handler's thread.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

/**
 * Follows the system's default network: connected while it has one.
 */
class NetworkMonitor private constructor() : ConnectivityManager.NetworkCallback() {
    @Volatile
    var isConnected = true
        private set

    override fun onAvailable(network: Network) {
        isConnected = true
    }

    override fun onLost(network: Network) {
        isConnected = false
    }

    class NetworkMonitorBuilder {
        @SuppressLint("MissingPermission")
        fun build(context: Context, handler: Handler): NetworkMonitor {
            val monitor = NetworkMonitor()
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            monitor.isConnected = manager.activeNetwork != null
            manager.registerDefaultNetworkCallback(monitor, handler)
            return monitor
        }
    }
}
