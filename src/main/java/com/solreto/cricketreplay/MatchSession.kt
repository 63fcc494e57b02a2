/*
 * Declares a match session as settable callback properties, for review, cancellation, match end,
 * revocation, status, export and received-review checks, plus asynchronous operations that report
 * back through done callbacks rather than return values.
 */
package com.solreto.cricketreplay

import java.io.File
import org.json.JSONObject

interface MatchSession {
    val hostKey: String
    val canCapture: Boolean
    /**
     * The handler receives a Long and a completion callback taking null or an exception.
     */
    var onReview: ((Long, (Exception?) -> Unit) -> Unit)?
    var onReviewCancelled: (() -> Unit)?
    var onEndMatch: (((Exception?) -> Unit) -> Unit)?
    var onRevoked: (() -> Unit)?
    var matchStatus: (((JSONObject) -> Unit) -> Unit)?
    var exportReview: (((File?, JSONObject?, Exception?) -> Unit) -> Unit)?
    var validateReceivedReview: ((File, JSONObject) -> Unit)?
    fun requestReview(delayMs: Int, tapUs: Double? = null, done: (Exception?) -> Unit)
    fun requestMatchReview(done: (Exception?) -> Unit)
    fun requestMatchStatus(done: (Boolean) -> Unit)
    fun sendSample(file: File, slow: Boolean, done: (Exception?) -> Unit)
    fun decide(device: String, decision: String, done: (Exception?) -> Unit)
    fun reviewPlaybackStarted()
    fun acquireSample(done: (File?) -> Unit)
    fun acquireReview(done: (File?, JSONObject?) -> Unit)
    fun cleanupTransfer(done: (Exception?) -> Unit)
    fun ping(status: Boolean, done: (Boolean) -> Unit)
    fun status(done: (JSONObject) -> Unit)
    fun measureClock()
    fun startMatch(secret: String, port: Int, done: (Exception?) -> Unit)
    /**
     * Unlike startMatch, joining also takes the host's address and hostKey and has no completion
     * callback.
     */
    fun joinMatch(address: String, secret: String, port: Int, hostKey: String)
    fun endPeerMatch(done: (Boolean) -> Unit)
    fun fetchPublished(done: (Exception?) -> Unit)
    /**
     * Both parameters have defaults, so stop() with no arguments uses "Stopped" and a no-op.
     */
    fun stop(reason: String = "Stopped", done: (() -> Unit) = {})
    fun destroy()
    fun releaseMedia()
}
