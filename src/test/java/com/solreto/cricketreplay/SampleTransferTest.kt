/*
 * Checks SampleTransfer.recordingMetadata. A consistent clip must pass: 300 frames at 30 fps, the
 * first at 0 µs and the last at 9,966,667 µs, which is 299/30 s. Copies of it that each break one
 * rule must throw.
 */
package com.solreto.cricketreplay

import org.json.JSONObject
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SampleTransferTest {
    private fun clip() = JSONObject().put("frames", 300).put("sourceFirstUs", 0).put("sourceLastUs", 9_966_667)
        .put("requestedSourceUs", 10_000_000).put("endpointErrorUs", 33_333).put("reviewSeconds", 10).put("retentionSeconds", 120)

    @Test
    fun recordingMetadataAcceptsOneConsistentClipAndRefusesEachBrokenRule() {
        SampleTransfer.recordingMetadata(clip())
        // Each copy breaks one rule: no frames, first after last, a negative first time, zero
        // review seconds, retention below review, or zero endpoint error.
        listOf(
            clip().put("frames", 0),
            clip().put("sourceFirstUs", 9_966_668),
            clip().put("sourceFirstUs", -40_000),
            clip().put("reviewSeconds", 0),
            clip().put("retentionSeconds", 9).put("reviewSeconds", 10),
            clip().put("endpointErrorUs", 0),
        ).forEach { broken -> assertThrows(IllegalStateException::class.java) { SampleTransfer.recordingMetadata(broken) } }
    }
}
