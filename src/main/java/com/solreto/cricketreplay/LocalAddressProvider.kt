/*
 * Wraps FeasibilityPlugin's localAddresses as a function returning the address strings.
 */
package com.solreto.cricketreplay

internal class LocalAddressProvider(private val receiver: FeasibilityPlugin) : () -> List<String> {
    override fun invoke(): List<String> = receiver.localAddresses()
}
