package com.solreto.cricketreplay

import com.solreto.cricketreplay.stubs.CameraRecorder
import com.solreto.cricketreplay.stubs.await
import com.solreto.cricketreplay.stubs.settle
import com.solreto.cricketreplay.stubs.status
import com.solreto.cricketreplay.stubs.statusWhen
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraReviewTest {
    private val phones = Phones()
    private val host = phones.host
    private val context = phones.activity.get()

    @After
    fun close() = phones.close()

    private fun camera(): Pair<CloudSession, CameraRecorder> {
        phones.created()
        val camera = phones.approved("camera-", "camera")
        return Pair(camera, CameraRecorder(camera, File(context.cacheDir, "camera-recorder")))
    }

    private fun peer(status: JSONObject) = status.optJSONObject("peerRecording") ?: JSONObject()

    private fun recording(recorder: CameraRecorder): JSONObject {
        recorder.start()
        return peer(statusWhen(host) { peer(it).optString("state") == "recording" && peer(it).getDouble("elapsedSeconds") >= 3 })
    }

    private fun ready(session: CloudSession) = statusWhen(session, stepMs = 0) { it.getJSONObject("review").optString("state") in setOf("ready", "failed") }
        .getJSONObject("review").getString("state")

    private fun acquired(session: CloudSession) = await<Pair<File?, JSONObject?>> { done -> session.acquireReview { file, metadata -> done(Pair(file, metadata)) } }

    private fun reviewed(): Pair<CloudSession, CameraRecorder> = camera().also { (_, recorder) ->
        recording(recorder)
        settle { host.requestMatchReview(it) }
        assertEquals("ready", ready(host))
    }

    @Test
    fun hostSeesCameraRecording() {
        val (_, recorder) = camera()
        assertTrue(recording(recorder).getDouble("bufferedSeconds") > 0)
        recorder.stop()
        statusWhen(host) { peer(it).optString("state") == "stopped" }
    }

    @Test
    fun settingsWaitUntilTheCameraStops() {
        val (camera, recorder) = camera()
        val before = recording(recorder).getDouble("elapsedSeconds")
        settle { host.updateSettings(RecordingConfig(60, 10), it) }
        statusWhen(host) { peer(it).getDouble("elapsedSeconds") >= before + 4 }
        assertEquals("pending", status(host).getString("settingsState"))
        assertEquals(RecordingConfig(120, 20), camera.recordingConfig)
        recorder.stop()
        val applied = peer(statusWhen(host) { it.optString("settingsState") == "applied" })
        assertEquals(60, applied.getInt("retentionSeconds"))
        assertEquals(10, applied.getInt("reviewSeconds"))
        statusWhen(camera) { camera.recordingConfig == RecordingConfig(60, 10) }
    }

    @Test
    fun hostMeasuresTheCameraClock() {
        camera()
        statusWhen(host) { it.has("peerRecording") }
        host.measureClock()
        val clock = statusWhen(host, stepMs = 0) { it.getJSONObject("clock").getInt("samples") >= 4 }.getJSONObject("clock")
        assertTrue(clock.getLong("uncertaintyUs") in 0..100_000)
    }

    @Test
    fun reviewClipReachesTheHost() {
        val (_, recorder) = reviewed()
        val (file, metadata) = acquired(host)
        val clip = recorder.clip!!
        assertArrayEquals(clip.first.readBytes(), file!!.readBytes())
        assertEquals(clip.second.getLong("requestedSourceUs"), metadata!!.getLong("requestedHostUs"))
        host.releaseMedia()
        settle { host.cleanupTransfer(it) }
        assertFalse(file.exists())
    }

    @Test
    fun viewerGetsThePublishedClip() {
        val (_, recorder) = camera()
        val viewer = phones.approved("viewer-", "viewer")
        recording(recorder)
        settle { host.requestReview(0, null, it) }
        assertEquals("ready", ready(host))
        settle { viewer.fetchPublished(it) }
        assertEquals("ready", ready(viewer))
        assertArrayEquals(recorder.clip!!.first.readBytes(), acquired(viewer).first!!.readBytes())
    }

    @Test
    fun reviewRefusals() {
        val refused = await<Exception?> { host.requestReview(500, null, it) }
        assertEquals("Internet reviews keep the original tap", refused?.message)
        val corrupting = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            if (!chain.request().url.encodedPath.endsWith("/content")) response else {
                val bytes = response.body!!.bytes().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() }
                response.newBuilder().body(bytes.toResponseBody(response.body!!.contentType())).build()
            }
        }.build()
        val (camera, recorder) = camera()
        val viewer = phones.approved("viewer-", "viewer", corrupting)
        recording(recorder)
        settle { host.requestMatchReview(it) }
        val command = JSONObject(host.crypto.load()!!.getJSONObject("pending_review").toString())
        assertEquals("ready", ready(host))
        settle { viewer.fetchPublished(it) }
        assertEquals("failed", ready(viewer))
        assertNull(acquired(viewer).first)
        assertTrue(viewer.directory.listFiles()!!.none { it.name.startsWith("verified-") })
        // The same signed command under another id no longer matches the host's signature.
        val clip = recorder.clip!!
        val forged = JSONObject().put("version", 1).put("match_id", host.crypto.load()!!.getString("match_id")).put("revision", 1).put("type", "snapshot")
            .put("payload", JSONObject().put("review_command", command.put("request_id", java.util.UUID.randomUUID().toString())))
        val outcome = await<Result<Unit>> { done -> camera.enqueue { done(runCatching { camera.event(forged, camera.now()) }) } }
        assertTrue(outcome.isFailure)
        assertSame(clip, recorder.clip)
        val frame = RecordingFrame(context)
        frame.validateReview(clip.first, clip.second)
        val wrong = JSONObject(clip.second.toString()).put("frames", clip.second.getInt("frames") + 1)
        assertThrows(IllegalStateException::class.java) { frame.validateReview(clip.first, wrong) }
    }

    @Test
    fun restartedCameraKeepsItsExportAndDeliveries() {
        val (camera, recorder) = reviewed()
        camera.destroy()
        val restarted = phones.phone("camera-")
        settle { restarted.activate(phones.server.origin, it) }
        statusWhen(restarted) { it.getString("state") == "connected" }
        val delivered = restarted.crypto.load()!!.getJSONArray("exports").getJSONObject(0).getJSONArray("delivered")
        assertEquals("${phones.deviceId("Host")}:0", delivered.getString(0))
        val late = phones.approved("late-", "viewer")
        settle { late.fetchPublished(it) }
        assertEquals("ready", ready(late))
        assertArrayEquals(recorder.clip!!.first.readBytes(), acquired(late).first!!.readBytes())
    }
}
