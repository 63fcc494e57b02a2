/*
 * Wraps a LocalSession's registerPeer as a function taking the peer session.
 */
package com.solreto.cricketreplay

internal class PeerRegistrar(private val receiver: LocalSession) : (LocalSession) -> Unit {
    override fun invoke(peer: LocalSession) = receiver.registerPeer(peer)
}
