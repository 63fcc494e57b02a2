/*
 * Runs a host, cameras driven by a stub CameraRecorder, and viewers as CloudSession phones against
 * one test server through Phones. The helpers build state in order. camera() creates the match and
 * approves a camera. recording() starts the recorder and waits until the host sees three seconds.
 * reviewed() then requests a match review and waits for the host's review to be ready. Tests check
 * clips, settings, clock samples, refusals and restarts through status and saved match data;
 * close() shuts the phones after each test.
 */
package com.solreto.cricketreplay

import com.solreto.cricketreplay.stubs.CameraRecorder
import com.solreto.cricketreplay.stubs.await
import com.solreto.cricketreplay.stubs.settle
import com.solreto.cricketreplay.stubs.status
import com.solreto.cricketreplay.stubs.statusWhen
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

    /**
     * phones.created() runs before approval; by default the camera is a new camera- phone, while
     * reviewed(camera) passes one that is already set up.
     */
    private fun camera(camera: CloudSession = phones.phone("camera-")): Pair<CloudSession, CameraRecorder> {
        phones.created()
        phones.approved("camera-", "camera", phone = camera)
        return Pair(camera, CameraRecorder(camera, File(context.cacheDir, "camera-recorder")))
    }

    /**
     * This is an empty object until the host has peerRecording, and the predicates test state
     * first, so getDouble is only reached once it exists.
     */
    private fun peer(status: JSONObject) = status.optJSONObject("peerRecording") ?: JSONObject()

    private fun recording(recorder: CameraRecorder): JSONObject {
        recorder.start()
        // Waits on the host's view until it reports recording with at least three seconds elapsed,
        // and returns that peerRecording.
        return peer(statusWhen(host) { peer(it).optString("state") == "recording" && peer(it).getDouble("elapsedSeconds") >= 3 })
    }

    /**
     * Polls with stepMs = 0 until the review is ready or failed and returns which, so a failed
     * review ends the wait and reaches the assertion.
     */
    private fun ready(session: CloudSession) = statusWhen(session, stepMs = 0) { it.getJSONObject("review").optString("state") in setOf("ready", "failed") }
        .getJSONObject("review").getString("state")

    /**
     * Turns the acquireReview callback into a value; a failed review yields a null file.
     */
    private fun acquired(session: CloudSession) = await<Pair<File?, JSONObject?>> { done -> session.acquireReview { file, metadata -> done(Pair(file, metadata)) } }

    private fun reviewed(camera: CloudSession = phones.phone("camera-")): Pair<CloudSession, CameraRecorder> = camera(camera).also { (_, recorder) ->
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
        // Settings are sent while the camera records, so the host stays pending for four more
        // seconds and the camera keeps RecordingConfig(120, 20). After stop, the host reports
        // 60/10 applied and the camera adopts them.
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
        // After at least four samples, the uncertainty must be within 0 to 100 000 µs.
        val clock = statusWhen(host, stepMs = 0) { it.getJSONObject("clock").getInt("samples") >= 4 }.getJSONObject("clock")
        assertTrue(clock.getLong("uncertaintyUs") in 0..100_000)
    }

    @Test
    fun reviewClipReachesTheHost() {
        // Probes take 40 ms to reach the camera, so its clock reads 20 ms ahead of the host's.
        phones.server.probeDelayMs = 40
        val (_, recorder) = reviewed()
        val (file, metadata) = acquired(host)
        val clip = recorder.clip!!
        // The host's file must match the recorder's clip byte for byte. The host's tapUs becomes
        // requestedHostUs in the received metadata, and peerTapUs becomes the recorder's
        // requestedSourceUs.
        assertArrayEquals(clip.first.readBytes(), file!!.readBytes())
        val review = status(host).getJSONObject("review")
        assertEquals(review.getLong("tapUs"), metadata!!.getLong("requestedHostUs"))
        assertEquals(review.getLong("peerTapUs"), clip.second.getLong("requestedSourceUs"))
        assertEquals(20_000L, review.getLong("peerTapUs") - review.getLong("tapUs"))
        host.releaseMedia()
        settle { host.cleanupTransfer(it) }
        assertFalse(file.exists())
    }

    @Test
    fun hostPlayingAClipWaitsForTheNextOne() {
        val (camera, recorder) = reviewed()
        // The camera's export waits until the host plays the first clip.
        val export = camera.exportReview!!
        val playing = CountDownLatch(1)
        // The camera's export is replaced by one that waits on the latch in its own thread, then
        // runs the saved export.
        camera.exportReview = { done -> thread { playing.await(); export(done) } }
        settle { host.requestMatchReview(it) }
        assertNotNull(acquired(host).first)
        playing.countDown()
        // Done once the camera's saved match lists two exports; runCatching covers the time before
        // exports exists.
        statusWhen(camera) { runCatching { camera.crypto.load()!!.getJSONArray("exports").length() }.getOrNull() == 2 }
        // Going to the background and back drops and then restores the host's network, which must
        // end connected rather than failed.
        host.foreground(false)
        statusWhen(host) { !it.getBoolean("networkConnected") }
        host.foreground(true)
        assertEquals("connected", statusWhen(host) { it.getBoolean("networkConnected") || it.getString("state") != "failed" }.getString("state"))
        // Releasing the first clip lets the second review become ready, and its file matches the
        // recorder's clip.
        host.releaseMedia()
        statusWhen(host) { it.getJSONObject("review").getString("state") == "ready" }
        assertArrayEquals(recorder.clip!!.first.readBytes(), acquired(host).first!!.readBytes())
    }

    @Test
    fun stoppedHostStartsAFreshMatch() {
        val (camera, recorder) = camera()
        // The camera never cuts the clip, so the review stays pending.
        camera.onReview = { _, _ -> }
        recording(recorder)
        settle { host.requestMatchReview(it) }
        // stop completes while the review is pending, and the session phones.created() then
        // returns has the host role.
        await<Unit> { done -> host.stop { done(Unit) } }
        assertEquals("host", status(phones.created()).getString("role"))
    }

    @Test
    fun cameraStartsANewMatchWithNoHandledReviews() {
        // A saved match from an earlier server run, whose camera handled 256 reviews.
        CloudCrypto(context, "camera-").save(JSONObject().put("origin", phones.server.origin).put("match_id", UUID.randomUUID().toString())
            .put("device_id", UUID.randomUUID().toString()).put("handled", JSONArray((1..256).map { "old-$it" })))
        val camera = phones.phone("camera-")
        // Activating with the stale saved match reports an error; after stop, the same phone
        // completes a full review.
        assertNotNull(await<Exception?> { camera.activate(phones.server.origin, it) })
        await<Unit> { done -> camera.stop { done(Unit) } }
        reviewed(camera)
    }

    @Test
    fun viewerGetsThePublishedClip() {
        val (_, recorder) = camera()
        val viewer = phones.approved("viewer-", "viewer")
        recording(recorder)
        // requestReview with 0 is accepted, and once the host is ready the viewer fetches the
        // published clip with the same bytes.
        settle { host.requestReview(0, null, it) }
        assertEquals("ready", ready(host))
        settle { viewer.fetchPublished(it) }
        assertEquals("ready", ready(viewer))
        assertArrayEquals(recorder.clip!!.first.readBytes(), acquired(viewer).first!!.readBytes())
    }

    @Test
    fun reviewRefusals() {
        // requestReview with 500 is refused with this message before any camera exists.
        val refused = await<Exception?> { host.requestReview(500, null, it) }
        assertEquals("Internet reviews keep the original tap", refused?.message)
        // Flips the lowest bit of the last byte of every response whose path ends in /content;
        // only the viewer gets this client.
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
        // The copy made through toString means that changing request_id below leaves the saved
        // match untouched.
        val command = JSONObject(host.crypto.load()!!.getJSONObject("pending_review").toString())
        assertEquals("ready", ready(host))
        settle { viewer.fetchPublished(it) }
        // The corrupted download must make the viewer's review fail, acquire nothing and leave no
        // verified- file.
        assertEquals("failed", ready(viewer))
        assertNull(acquired(viewer).first)
        assertTrue(viewer.directory.listFiles()!!.none { it.name.startsWith("verified-") })
        // The same signed command under another id no longer matches the host's signature.
        val clip = recorder.clip!!
        val forged = JSONObject().put("version", 1).put("match_id", host.crypto.load()!!.getString("match_id")).put("revision", 1).put("type", "snapshot")
            .put("payload", JSONObject().put("review_command", command.put("request_id", UUID.randomUUID().toString())))
        // Handling the forged snapshot on the camera's queue must throw, and recorder.clip stays
        // the same object, so no clip is cut.
        val outcome = await<Result<Unit>> { done -> camera.enqueue { done(runCatching { camera.event(forged, camera.now()) }) } }
        assertTrue(outcome.isFailure)
        assertSame(clip, recorder.clip)
        // validateReview must accept the real clip and reject the same metadata with one frame too
        // many.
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
        // The restarted camera reads its saved export, whose first delivery is the host's device
        // id followed by :0.
        val delivered = restarted.crypto.load()!!.getJSONArray("exports").getJSONObject(0).getJSONArray("delivered")
        assertEquals("${phones.deviceId("Host")}:0", delivered.getString(0))
        val late = phones.approved("late-", "viewer")
        settle { late.fetchPublished(it) }
        assertEquals("ready", ready(late))
        assertArrayEquals(recorder.clip!!.first.readBytes(), acquired(late).first!!.readBytes())
    }
}
