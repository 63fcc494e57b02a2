package com.solreto.cricketreplay

/**
 * Registers the session given at call time as a peer of the bound session.
 */
internal class PeerRegistrar(private val receiver: LocalSession) : Function1<LocalSession, Unit> { override fun invoke(p1: LocalSession) = receiver.registerPeer(p1) }
