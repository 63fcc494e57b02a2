/*
 * Runs FeasibilityPlugin's network helpers under Robolectric. localAddresses is checked against
 * the real interfaces of the machine running the test. bindWiFi is checked against networks the
 * test registers with Robolectric's shadow ConnectivityManager.
 */
package com.solreto.cricketreplay

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class FeasibilityPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    private val plugin = FeasibilityPlugin(context)

    @Test
    fun localAddressesListUpIPv4InterfacesWithoutLoopback() {
        // The results are address strings; each is parsed back and must be IPv4 on an interface
        // that is up and not loopback, so the test needs at least one such interface on the
        // machine.
        val addresses = plugin.localAddresses()
        assertTrue(addresses.isNotEmpty())
        addresses.map(InetAddress::getByName).forEach { address ->
            assertTrue(address is Inet4Address)
            val owner = NetworkInterface.getByInetAddress(address)
            assertTrue(owner.isUp && !owner.isLoopback)
        }
        assertFalse("127.0.0.1" in addresses)
    }

    @Test
    fun bindWiFiUsesTheWiFiNetworkOnly() {
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Starts from no networks, so only the ones added below exist.
        manager.clearAllNetworks()
        // Registers a connected network of the given legacy type whose capabilities carry the one
        // given transport.
        fun network(id: Int, type: Int, transport: Int) = ShadowNetwork.newInstance(id).also {
            manager.addNetwork(it, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            manager.setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().also { caps -> shadowOf(caps).addTransportType(transport) })
        }
        val mobile = network(11, ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR)
        // With only cellular connected, binding fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { plugin.bindWiFi(Socket()) }
        val wifi = network(12, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI)
        val socket = Socket()
        plugin.bindWiFi(socket)
        // Once Wi-Fi is present the socket is bound to it, and not to the cellular network that is
        // still connected.
        assertTrue(shadowOf(wifi).isSocketBound(socket))
        assertFalse(shadowOf(mobile).isSocketBound(socket))
    }
}
