package com.solreto.cricketreplay

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket

class FeasibilityPlugin(private val context: Context) {
    // IPv4 addresses of this phone's up, non-loopback interfaces.
    fun localAddresses(): List<String> = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .mapNotNull { it.hostAddress }

    // Binds the socket to the Wi-Fi network, so local peers are reached even when mobile data is
    // the default route.
    fun bindWiFi(socket: Socket) {
        val manager = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
        val wifi = manager.allNetworks.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: error("Connect to Wi-Fi first")
        wifi.bindSocket(socket)
    }
}
