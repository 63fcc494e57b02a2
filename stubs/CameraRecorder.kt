/*
 * STAND-IN: the camera and its video encoder, which are a device. It attaches to a CloudSession's
 * recorder callbacks (recordingState, applySettings, onReview, exportReview), keeps a synthetic
 * 30 fps timeline on SystemClock.elapsedRealtimeNanos limited to the retention seconds, and on a
 * review cuts the frames in [tap − reviewSeconds, tap] into a small MP4 (ftyp, moov with mdhd, hdlr,
 * stts and stsz, mdat) with its metadata.
 */
package com.solreto.cricketreplay.stubs

import android.os.SystemClock
import com.solreto.cricketreplay.CloudSession
import com.solreto.cricketreplay.RecordingConfig
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

internal class CameraRecorder(session: CloudSession, private val directory: File) {
    private var recording = false
    private var startedUs = 0L
    private var config = session.recordingConfig
    // The last clip cut for a review, with its metadata.
    @Volatile var clip: Pair<File, JSONObject>? = null
        private set

    init {
        directory.mkdirs()
        session.recordingState = { done -> done(state()) }
        session.applySettings = { next, done -> done(apply(next)) }
        session.onReview = { tap, done -> done(runCatching { cut(tap) }.exceptionOrNull() as Exception?) }
        session.exportReview = { done ->
            val last = clip
            if (last == null) done(null, null, IllegalStateException("No clip cut"))
            else done(last.first.copyTo(File(directory, "export-${UUID.randomUUID()}.mp4")), JSONObject(last.second.toString()), null)
        }
    }

    @Synchronized fun start() { recording = true; startedUs = now() }

    @Synchronized fun stop() { recording = false }

    @Synchronized private fun apply(next: RecordingConfig): Exception? {
        if (recording) return IllegalStateException("Stop recording before changing settings")
        config = next
        return null
    }

    @Synchronized private fun state(): JSONObject {
        val elapsed = if (recording) (now() - startedUs) / 1_000_000.0 else 0.0
        return JSONObject().put("state", if (recording) "recording" else "stopped").put("elapsedSeconds", elapsed)
            .put("bufferedSeconds", min(elapsed, config.retentionSeconds.toDouble()))
    }

    // Frame k of the timeline is at startedUs + k / 30 s; only frames still inside the retention
    // window and not after now can be cut.
    @Synchronized private fun cut(tap: Long) {
        check(recording) { "Camera is stopped" }
        val end = min(tap, now())
        val from = max(tap - config.reviewSeconds * 1_000_000L, max(startedUs, now() - config.retentionSeconds * 1_000_000L))
        val times = generateSequence(0L) { it + 1 }.map { startedUs + it * 1_000_000 / FPS }.takeWhile { it <= end }.filter { it >= from }.toList()
        check(times.isNotEmpty()) { "No frames before the tap" }
        val file = File(directory, "clip-${UUID.randomUUID()}.mp4")
        file.writeBytes(mp4(times))
        clip?.first?.delete()
        clip = Pair(file, JSONObject().put("sourceFirstUs", times.first()).put("sourceLastUs", times.last())
            .put("requestedSourceUs", tap).put("endpointErrorUs", abs(tap - times.last())).put("frames", times.size))
    }

    // Each sample is a few bytes naming its frame time; timescale 30000, 1000 per frame.
    private fun mp4(times: List<Long>): ByteArray {
        val samples = times.map { "frame $it".toByteArray() }
        val mdhd = box("mdhd", int(0), int(0), int(0), int(TIMESCALE), int(times.size * DELTA), byteArrayOf(0x55, -60, 0, 0))
        val hdlr = box("hdlr", int(0), int(0), "vide".toByteArray(), ByteArray(13))
        val stts = box("stts", int(0), int(1), int(times.size), int(DELTA))
        val stsz = box("stsz", int(0), int(0), int(times.size), *samples.map { int(it.size) }.toTypedArray())
        val moov = box("moov", box("trak", box("mdia", mdhd, hdlr, box("minf", box("stbl", stts, stsz)))))
        return box("ftyp", "isom".toByteArray(), int(0), "isom".toByteArray()) + moov + box("mdat", *samples.toTypedArray())
    }

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return int(8 + body.size) + type.toByteArray() + body
    }

    private fun int(value: Int) = ByteArrayOutputStream().also { DataOutputStream(it).writeInt(value) }.toByteArray()

    private fun now() = SystemClock.elapsedRealtimeNanos() / 1000L

    private companion object {
        const val FPS = 30
        const val TIMESCALE = 30_000
        const val DELTA = 1_000
    }
}
