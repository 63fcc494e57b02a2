package com.solreto.cricketreplay

/**
 * Forwards all four values to configure in the same order.
 */
internal class CameraPreviewConfigurer(private val receiver: RecordingPreview) : Function4<Int, Int, Int, Int, Unit> { override fun invoke(
        p1: Int,
        p2: Int,
        p3: Int,
        p4: Int
    ) = receiver.configure(p1, p2, p3, p4) }
