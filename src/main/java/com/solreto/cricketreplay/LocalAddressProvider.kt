package com.solreto.cricketreplay

/**
 * Exposes localAddresses as a () -> List<String> value.
 */
internal class LocalAddressProvider(private val receiver: FeasibilityPlugin) : Function0<List<String>> { override fun invoke(): List<String> = receiver.localAddresses() }
