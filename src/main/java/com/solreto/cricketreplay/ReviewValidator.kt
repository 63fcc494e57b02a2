/*
 * Wraps a RecordingFrame's validateReview as a function of file and metadata, fitting
 * MatchSession.validateReceivedReview.
 */
package com.solreto.cricketreplay

import java.io.File
import org.json.JSONObject

internal class ReviewValidator(private val receiver: RecordingFrame) : (File, JSONObject) -> Unit {
    override fun invoke(file: File, metadata: JSONObject) = receiver.validateReview(file, metadata)
}
