package com.solreto.cricketreplay

/**
 * A server answer with an error status. Not an IOException, so post() can tell a refusal from a
 * lost connection.
 */
class CloudFailure(val status: Int, val code: String, val retryAfterSeconds: Int = 60) : Exception(code)
