/*
 * Checks CameraControlCommand and requireCameraControlAuthority. Each action must accept only its
 * own fields, with finite values that are in range. An unknown action must fail a state check. For
 * accepted commands, constructing them is the whole test.
 */
package com.solreto.cricketreplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CameraControlTest {
    @Test
    fun eachActionTakesExactlyItsFields() {
        CameraControlCommand("zoom", value = 2.0)
        CameraControlCommand("exposureBias", value = -1.0)
        CameraControlCommand("exposureLock", locked = true)
        CameraControlCommand("focusLock", locked = false)
        CameraControlCommand("focus", x = 0.0, y = 1.0)
        listOf(
            { CameraControlCommand("zoom", value = 2.0, locked = true) },
            { CameraControlCommand("exposureLock") },
            { CameraControlCommand("zoom", value = Double.NaN) },
            { CameraControlCommand("exposureBias", value = Double.POSITIVE_INFINITY) },
            { CameraControlCommand("focus", x = 1.5, y = 0.5) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // An unknown action throws IllegalStateException, unlike the field errors above.
        assertThrows(IllegalStateException::class.java) { CameraControlCommand("flash", value = 1.0) }
    }

    @Test
    fun approvalIsCheckedBeforeRecording() {
        requireCameraControlAuthority(approvedCamera = true, recording = true)
        // With neither approval nor recording, the approval message wins, so approval is checked
        // first.
        assertEquals("Camera approval expired", assertThrows(IllegalStateException::class.java) { requireCameraControlAuthority(false, false) }.message)
        assertEquals("Start recording before adjusting the camera", assertThrows(IllegalStateException::class.java) { requireCameraControlAuthority(true, false) }.message)
    }
}
