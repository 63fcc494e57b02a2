/*
 * Checks the preview geometry. previewSensorPoint maps a tap, given as fractions of the view, back
 * through the fitted and rotated picture to fractions of the sensor buffer.
 * RecordingPreview.configure sets a view transform, which the test reads back by mapping points
 * through it.
 */
package com.solreto.cricketreplay

import android.graphics.Matrix
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    private fun assertPoint(x: Double, y: Double, point: Pair<Double, Double>) {
        assertEquals(x, point.first, 1e-4); assertEquals(y, point.second, 1e-4)
    }

    // A 1920×1080 sensor buffer turned upright (1080×1920) fills a 1000-wide view: 1000×1778.
    @Test
    fun tapsMapThroughTheFittedPictureToTheSensor() {
        // Upright fractions (u, v) become sensor (v, 1 − u) at 90°: (0.2, 0.5) gives (0.5, 0.8).
        // The picture's top is (2000 − 1778) / 2 = 111 px, so y 500 is (500 − 111) / 1778 =
        // 0.21878 of its height.
        assertPoint(0.5, 0.8, previewSensorPoint(0.2, 0.5, 1000, 2000, 1920, 1080, 90, 0))
        assertPoint(0.21878, 0.5, previewSensorPoint(0.5, 0.25, 1000, 2000, 1920, 1080, 90, 0))
        // Display 90: the view is 2000×1000 and the picture's box on screen is 1778×1000.
        assertPoint(0.78121, 0.5, previewSensorPoint(0.75, 0.5, 2000, 1000, 1920, 1080, 90, 90))
        // y 0.02 is 40 px, above the picture's top at 111, so the tap falls outside it.
        assertThrows(IllegalArgumentException::class.java) { previewSensorPoint(0.5, 0.02, 1000, 2000, 1920, 1080, 90, 0) }
    }

    @Test
    fun sensorPointRules() {
        // With square sizes only the rotation acts: (0.2, 0.3) becomes (0.8, 0.7) at 180° and
        // (0.7, 0.2) at 270°.
        assertPoint(0.8, 0.7, previewSensorPoint(0.2, 0.3, 1000, 1000, 1000, 1000, 180, 0))
        assertPoint(0.7, 0.2, previewSensorPoint(0.2, 0.3, 1000, 1000, 1000, 1000, 270, 0))
        // A tap fraction outside 0 to 1 and a rotation that is not a multiple of 90 are both
        // refused.
        assertThrows(IllegalArgumentException::class.java) { previewSensorPoint(1.5, 0.3, 1000, 1000, 1000, 1000, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { previewSensorPoint(0.2, 0.3, 1000, 1000, 1000, 1000, 45, 0) }
    }

    @Test
    fun configureTransformsAboutTheCentreAsTheGeometrySays() {
        val preview = RecordingPreview(RuntimeEnvironment.getApplication())
        preview.layout(0, 0, 2000, 1000)
        preview.configure(1920, 1080, 90, 90)
        // The view centre plus points 100 px right of it and 100 px below it; the centre must stay
        // fixed.
        val points = floatArrayOf(1000f, 500f, 1100f, 500f, 1000f, 600f)
        preview.getTransform(Matrix()).mapPoints(points)
        // Scaled to 1000×1778 of the 2000×1000 view, then turned −90°.
        assertArrayEquals(floatArrayOf(1000f, 500f, 1000f, 450f, 1177.8f, 500f), points, 0.1f)
    }
}
