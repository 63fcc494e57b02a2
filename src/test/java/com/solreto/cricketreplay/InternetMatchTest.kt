package com.solreto.cricketreplay

import com.solreto.cricketreplay.stubs.MatchServer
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The host is MainActivity's session; the camera and viewer phones share the process under their
// own CloudCrypto namespaces. All of them talk to the match server stand-in.
@RunWith(RobolectricTestRunner::class)
class InternetMatchTest {
    private val server = MatchServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val host = activity.get().session
    private val phones = mutableListOf<CloudSession>()

    private fun phone(namespace: String) = CloudSession(activity.get(), CloudCrypto(activity.get(), namespace)).also { phones += it }

    private fun created(): CloudSession {
        settle { host.activate(server.origin, it) }
        settle { host.create(it) }
        statusWhen(host) { it.getString("state") == "connected" }
        return host
    }

    private fun qr(): JSONObject = await<Pair<JSONObject?, Exception?>> { done -> host.qr { qr, error -> done(Pair(qr, error)) } }.let { it.second?.let { e -> throw e }; it.first!! }

    private fun joined(namespace: String, role: String): CloudSession = phone(namespace).also { phone ->
        val invite = qr()
        settle { phone.activate(server.origin, it) }
        settle { phone.join(invite, role, namespace.removeSuffix("-"), it) }
    }

    private fun deviceId(label: String) = statusWhen(host) { s -> devices(s).any { it.getString("label") == label } }
        .let { s -> devices(s).first { it.getString("label") == label }.getString("id") }

    private fun devices(status: JSONObject) = status.optJSONArray("devices")?.let { a -> (0 until a.length()).map(a::getJSONObject) } ?: emptyList()

    private fun approved(namespace: String, role: String) = joined(namespace, role).also { phone ->
        settle { host.decide(deviceId(namespace.removeSuffix("-")), role, it) }
        statusWhen(phone) { it.getString("state") == "connected" && it.getString("role") == role }
    }

    @After
    fun close() {
        phones.forEach(CloudSession::destroy)
        activity.pause().stop().destroy()
        server.close()
    }

    @Test
    fun hostCreatesMatch() {
        val status = status(created())
        assertEquals("host", status.getString("role"))
        assertTrue(status.getBoolean("activeMatch"))
        assertEquals(server.origin, status.getString("origin"))
    }

    @Test
    fun inviteAndJoinLeaveThePhonesPending() {
        created()
        val camera = joined("camera-", "camera")
        val viewer = joined("viewer-", "viewer")
        assertEquals("pending", statusWhen(camera) { it.getBoolean("networkConnected") }.getString("state"))
        assertEquals("pending", statusWhen(viewer) { it.getBoolean("networkConnected") }.getString("state"))
        val invite = qr()
        camera.validateScannedQR(invite)
        assertThrows(IllegalStateException::class.java) { CloudSession.validateQR(invite, "https://localhost:1") }
        val changed = JSONObject(invite.toString()).put("invite_secret", "other")
        assertThrows(IllegalStateException::class.java) { camera.validateScannedQR(changed) }
        val expired = JSONObject(invite.toString()).put("expires_at_ms", System.currentTimeMillis() - 1).apply { remove("signature") }
        expired.put("signature", host.crypto.sign("oml-qr+jwt", JSONObject(expired.toString())))
        val error = assertThrows(IllegalStateException::class.java) { camera.validateScannedQR(expired) }
        assertEquals("QR expired", error.message)
    }

    @Test
    fun hostDecidesAndDevicesFollow() {
        created()
        val camera = approved("camera-", "camera")
        approved("viewer-", "viewer")
        val pending = joined("second-", "viewer")
        val refused = assertThrows(IllegalStateException::class.java) { settle { host.decide(deviceId("second"), "camera", it) } }
        assertEquals("Approve only the requested role", refused.message)
        settle { host.decide(deviceId("second"), "rejected", it) }
        assertEquals("rejected", statusWhen(pending) { it.getString("state") != "pending" }.getString("state"))
        settle { host.decide(deviceId("camera"), "revoked", it) }
        assertEquals("revoked", statusWhen(camera) { it.getString("state") != "connected" }.getString("state"))
    }

    @Test
    fun sessionsReconnectAndResume() {
        created()
        host.foreground(false)
        statusWhen(host) { !it.getBoolean("networkConnected") }
        host.foreground(true)
        statusWhen(host) { it.getString("state") == "connected" }
        approved("camera-", "camera").destroy()
        val restarted = phone("camera-")
        settle { restarted.activate(server.origin, it) }
        val resumed = statusWhen(restarted) { it.getString("state") == "connected" }
        assertTrue(resumed.getBoolean("restoredSession"))
        assertEquals("camera", resumed.getString("role"))
        val moved = assertThrows(IllegalStateException::class.java) { settle { phone("camera-").activate("https://localhost:1", it) } }
        assertEquals("Choose the original server or leave the saved match", moved.message)
    }

    @Test
    fun participantLeavesHostEndsAndStopClearsThePhone() {
        created()
        val camera = approved("camera-", "camera")
        val viewer = approved("viewer-", "viewer")
        settle { viewer.leave(it) }
        statusWhen(host) { s -> devices(s).none { it.getString("label") == "viewer" } }
        settle { host.end(it) }
        assertEquals("ended", status(host).getString("state"))
        assertEquals("ended", statusWhen(camera) { it.getString("state") != "connected" }.getString("state"))
        val key = camera.crypto.publicKey
        await<Unit> { done -> camera.stop { done(Unit) } }
        assertNull(camera.crypto.load())
        assertFalse(CloudCrypto.same(key, camera.crypto.publicKey))
    }
}
