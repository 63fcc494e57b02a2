/*
 * Runs whole matches end to end. Phones puts a host and further CloudSession phones on one
 * in-process match server. Each test drives sessions through their callback APIs with settle and
 * await. Because changes reach a phone over its events socket rather than in the call's answer,
 * each test then polls status with statusWhen until the expected state shows. The cases cover
 * creating, inviting and checking QR codes, the host's decisions, reconnecting and resuming, and
 * leaving, ending and stopping.
 */
package com.solreto.cricketreplay

import com.solreto.cricketreplay.stubs.await
import com.solreto.cricketreplay.stubs.settle
import com.solreto.cricketreplay.stubs.status
import com.solreto.cricketreplay.stubs.statusWhen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InternetMatchTest {
    /**
     * A fresh set of phones and server per test; close tears all of them down after each one.
     */
    private val phones = Phones()
    private val server = phones.server
    private val host = phones.host

    @After
    fun close() = phones.close()

    @Test
    fun hostCreatesMatch() {
        val status = status(phones.created())
        assertEquals("host", status.getString("role"))
        assertTrue(status.getBoolean("activeMatch"))
        assertEquals(server.origin, status.getString("origin"))
    }

    @Test
    fun inviteAndJoinLeaveThePhonesPending() {
        phones.created()
        val camera = phones.joined("camera-", "camera")
        val viewer = phones.joined("viewer-", "viewer")
        // Waits for the network link first, so pending is read from a connected phone that the
        // host has not yet decided on.
        assertEquals("pending", statusWhen(camera) { it.getBoolean("networkConnected") }.getString("state"))
        assertEquals("pending", statusWhen(viewer) { it.getBoolean("networkConnected") }.getString("state"))
        val invite = phones.qr()
        camera.validateScannedQR(invite)
        // An invite is refused when validated for an origin other than its own.
        assertThrows(IllegalStateException::class.java) { CloudSession.validateQR(invite, "https://localhost:1") }
        // Altering a field after signing makes the invite fail validation.
        val changed = JSONObject(invite.toString()).put("invite_secret", "other")
        assertThrows(IllegalStateException::class.java) { camera.validateScannedQR(changed) }
        // The altered invite is signed again with the host's key, so only its past expiry can
        // cause the refusal.
        val expired = JSONObject(invite.toString()).put("expires_at_ms", System.currentTimeMillis() - 1).apply { remove("signature") }
        expired.put("signature", host.crypto.sign("oml-qr+jwt", JSONObject(expired.toString())))
        val error = assertThrows(IllegalStateException::class.java) { camera.validateScannedQR(expired) }
        assertEquals("QR expired", error.message)
    }

    @Test
    fun hostDecidesAndDevicesFollow() {
        phones.created()
        val camera = phones.approved("camera-", "camera")
        phones.approved("viewer-", "viewer")
        val pending = phones.joined("second-", "viewer")
        // The second phone asked to be a viewer, so approving it as a camera is refused.
        val refused = assertThrows(IllegalStateException::class.java) { settle { host.decide(phones.deviceId("second"), "camera", it) } }
        assertEquals("Approve only the requested role", refused.message)
        settle { host.decide(phones.deviceId("second"), "rejected", it) }
        assertEquals("rejected", statusWhen(pending) { it.getString("state") != "pending" }.getString("state"))
        settle { host.decide(phones.deviceId("camera"), "revoked", it) }
        assertEquals("revoked", statusWhen(camera) { it.getString("state") != "connected" }.getString("state"))
    }

    @Test
    fun sessionsReconnectAndResume() {
        phones.created()
        // Going to the background drops the network link; returning must bring the session back to
        // connected.
        host.foreground(false)
        statusWhen(host) { !it.getBoolean("networkConnected") }
        host.foreground(true)
        statusWhen(host) { it.getString("state") == "connected" }
        // A new session in the destroyed camera's namespace resumes from what was saved, reporting
        // restoredSession and its camera role.
        phones.approved("camera-", "camera").destroy()
        val restarted = phones.phone("camera-")
        settle { restarted.activate(server.origin, it) }
        val resumed = statusWhen(restarted) { it.getString("state") == "connected" }
        assertTrue(resumed.getBoolean("restoredSession"))
        assertEquals("camera", resumed.getString("role"))
        // A saved match cannot be resumed against a different origin.
        val moved = assertThrows(IllegalStateException::class.java) { settle { phones.phone("camera-").activate("https://localhost:1", it) } }
        assertEquals("Choose the original server or leave the saved match", moved.message)
    }

    @Test
    fun participantLeavesHostEndsAndStopClearsThePhone() {
        phones.created()
        val camera = phones.approved("camera-", "camera")
        val viewer = phones.approved("viewer-", "viewer")
        settle { viewer.leave(it) }
        // Waits until the host's roster no longer lists the viewer's label after it leaves.
        statusWhen(host) { s -> phones.devices(s).none { it.getString("label") == "viewer" } }
        settle { host.end(it) }
        assertEquals("ended", status(host).getString("state"))
        assertEquals("ended", statusWhen(camera) { it.getString("state") != "connected" }.getString("state"))
        // The key is read before stop; afterwards nothing loads from storage and the public key in
        // use differs from it.
        val key = camera.crypto.publicKey
        await<Unit> { done -> camera.stop { done(Unit) } }
        assertNull(camera.crypto.load())
        assertFalse(CloudCrypto.same(key, camera.crypto.publicKey))
    }
}
