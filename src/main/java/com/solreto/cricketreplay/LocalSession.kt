/*
 * Collects peer sessions; registerPeer appends each one, repeats included.
 */
package com.solreto.cricketreplay

class LocalSession {
    private val peers = mutableListOf<LocalSession>()

    fun registerPeer(peer: LocalSession) {
        peers += peer
    }
}
