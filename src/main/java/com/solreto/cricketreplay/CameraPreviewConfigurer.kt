/*
 * Wraps a RecordingPreview's configure as a function of buffer width, height, sensor and display
 * rotation.
 */
package com.solreto.cricketreplay

internal class CameraPreviewConfigurer(private val receiver: RecordingPreview) : (Int, Int, Int, Int) -> Unit {
    override fun invoke(bufferWidth: Int, bufferHeight: Int, sensor: Int, display: Int) =
        receiver.configure(bufferWidth, bufferHeight, sensor, display)
}
