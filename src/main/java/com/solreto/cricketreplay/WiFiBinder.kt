/*
 * Wraps FeasibilityPlugin's bindWiFi as a function that takes a socket.
 */
package com.solreto.cricketreplay

import java.net.Socket

internal class WiFiBinder(private val receiver: FeasibilityPlugin) : (Socket) -> Unit {
    override fun invoke(socket: Socket) = receiver.bindWiFi(socket)
}
