/*
 * Wraps a CloudSession's persist call as a no-argument function value.
 */
package com.solreto.cricketreplay

internal class CloudSessionPersistAction(private val receiver: CloudSession) : () -> Unit {
    override fun invoke() = receiver.persist()
}
