/*
 * Maps a normalized preview tap to a normalized sensor point by centring it, undoing the display
 * rotation, scaling by previewGeometry's size and then applying the sensor rotation; a separate
 * check gates camera adjustments.
 */
package com.solreto.cricketreplay

import kotlin.math.cos
import kotlin.math.sin

fun previewSensorPoint(
    x: Double,
    y: Double,
    width: Int,
    height: Int,
    bufferWidth: Int,
    bufferHeight: Int,
    sensor: Int,
    display: Int,
): Pair<Double, Double> {
    require(x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0)
    require(width > 0 && height > 0 && bufferWidth > 0 && bufferHeight > 0)
    require(sensor in listOf(0, 90, 180, 270) && display in listOf(0, 90, 180, 270))
    val geometry = previewGeometry(width, height, bufferWidth, bufferHeight, sensor, display)
    // Undo the display rotation to map the tap into the unrotated preview picture.
    val dx = (x - 0.5) * width
    val dy = (y - 0.5) * height
    val angle = Math.toRadians(display.toDouble())
    // Dividing by the geometry size rather than by width and height puts the point back in picture
    // coordinates; a centre tap at (0.5, 0.5) stays at (0.5, 0.5) for any angle.
    val sourceX = (cos(angle) * dx - sin(angle) * dy) / geometry.width + 0.5
    val sourceY = (sin(angle) * dx + cos(angle) * dy) / geometry.height + 0.5
    // The tolerance absorbs rounding at the edges, and coerceIn then clips the point to 0..1.
    require(sourceX in -1e-6..1.000001 && sourceY in -1e-6..1.000001) {
        "Tap inside the camera picture"
    }
    val clippedX = sourceX.coerceIn(0.0, 1.0)
    val clippedY = sourceY.coerceIn(0.0, 1.0)
    // Rotate the normalized point into the sensor's own orientation.
    return when (sensor) {
        // For example, with sensor 90 the point (0.2, 0.3) becomes (0.3, 0.8).
        90 -> Pair(clippedY, 1 - clippedX)
        180 -> Pair(1 - clippedX, 1 - clippedY)
        270 -> Pair(1 - clippedY, clippedX)
        else -> Pair(clippedX, clippedY)
    }
}

fun requireCameraControlAuthority(approvedCamera: Boolean, recording: Boolean) {
    check(approvedCamera) { "Camera approval expired" }
    check(recording) { "Start recording before adjusting the camera" }
}
