package com.solreto.cricketreplay

import java.net.Socket

/**
 * Exposes bindWiFi as a (Socket) -> Unit value.
 */
internal class WiFiBinder(private val receiver: FeasibilityPlugin) : Function1<Socket, Unit> { override fun invoke(p1: Socket) = receiver.bindWiFi(p1) }
