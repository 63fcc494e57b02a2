package com.solreto.cricketreplay

import java.io.File
import org.json.JSONObject

/**
 * Adapts validateReview to the (File, JSONObject) -> Unit shape used by validateReceivedReview.
 */
internal class ReviewValidator(private val receiver: RecordingFrame) : Function2<File, JSONObject, Unit> { override fun invoke(
        p1: File,
        p2: JSONObject
    ) = receiver.validateReview(p1, p2) }
