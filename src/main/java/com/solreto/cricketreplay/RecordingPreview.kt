package com.solreto.cricketreplay

import android.content.Context
import android.graphics.Matrix
import android.view.TextureView

/**
 * The camera preview. A TextureView stretches its buffer over the whole view; configure shrinks
 * it to the fitted picture and turns it by the display rotation, both about the view's centre.
 */
class RecordingPreview(context: Context) : TextureView(context) {
    fun configure(bufferWidth: Int, bufferHeight: Int, sensor: Int, display: Int) {
        if (width == 0 || height == 0) return
        val geometry = previewGeometry(width, height, bufferWidth, bufferHeight, sensor, display)
        val centreX = width / 2f
        val centreY = height / 2f
        setTransform(Matrix().apply {
            setScale(geometry.width.toFloat() / width, geometry.height.toFloat() / height, centreX, centreY)
            postRotate(geometry.rotation, centreX, centreY)
        })
    }
}
