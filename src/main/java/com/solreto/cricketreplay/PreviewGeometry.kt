package com.solreto.cricketreplay

/**
 * As a data class, two geometries with equal width, height and rotation compare equal.
 */
data class PreviewGeometry(val width: Int, val height: Int, val rotation: Float)

/**
 * The buffer is in sensor orientation: it is turned upright by sensor, then by display, and fitted
 * whole and centred in the width × height view. The size is the picture's size in view pixels before
 * the display turn, so for display 90 or 270 its box on screen is swapped; rotation is −display.
 */
fun previewGeometry(width: Int, height: Int, bufferWidth: Int, bufferHeight: Int, sensor: Int, display: Int): PreviewGeometry {
    val upright = if (sensor % 180 == 0) Pair(bufferWidth, bufferHeight) else Pair(bufferHeight, bufferWidth)
    val screen = if (display % 180 == 0) upright else Pair(upright.second, upright.first)
    val scale = minOf(width.toDouble() / screen.first, height.toDouble() / screen.second)
    return PreviewGeometry(Math.round(upright.first * scale).toInt(), Math.round(upright.second * scale).toInt(), -display.toFloat())
}
