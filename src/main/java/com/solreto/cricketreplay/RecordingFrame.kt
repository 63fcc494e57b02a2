/*
 * Adds a full-size camera preview and checks a received MP4 clip against its metadata by walking
 * ISO media boxes with RandomAccessFile. validateReview finds moov and picks the trak whose hdlr
 * handler is vide. It reads timescale and duration from mdhd, the sample count from stsz and the
 * first sample delta from stts, then compares them with frames and the microsecond span. children
 * lists the boxes in a byte range, and child takes the first of a type. Any missing or
 * out-of-range box ends in IllegalStateException.
 */
package com.solreto.cricketreplay

import android.content.Context
import android.widget.FrameLayout
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import org.json.JSONObject

/**
 * Holds the camera preview, and checks that a received clip is the one its metadata describes.
 */
class RecordingFrame(context: Context) : FrameLayout(context) {
    val preview = RecordingPreview(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    // The video track's sample count must equal frames, and its duration must cover
    // sourceLastUs − sourceFirstUs to within one frame.
    fun validateReview(file: File, metadata: JSONObject) {
        RandomAccessFile(file, "r").use { mp4 ->
            val moov = children(mp4, 0, mp4.length()).firstOrNull { it.type == "moov" } ?: error("Clip has no movie box")
            val video = children(mp4, moov.start, moov.end).filter { it.type == "trak" }.map { trak ->
                val mdia = child(mp4, trak, "mdia")
                // hdlr content has version/flags and pre_defined, 4 bytes each, before the handler
                // type, hence +8.
                val handler = read(mp4, child(mp4, mdia, "hdlr").start + 8, 4).toString(Charsets.US_ASCII)
                Pair(handler, mdia)
            }.firstOrNull { it.first == "vide" }?.second ?: error("Clip has no video track")
            val mdhd = child(mp4, video, "mdhd")
            mp4.seek(mdhd.start)
            // The top byte is the version; version 1 has 64-bit creation and modification times
            // (16 bytes), version 0 has 32-bit ones (8).
            val version = mp4.readInt() ushr 24
            mp4.skipBytes(if (version == 1) 16 else 8)
            val timescale = mp4.readInt().toLong()
            check(timescale > 0) { "Clip has no timescale" }
            val duration = if (version == 1) mp4.readLong() else mp4.readInt().toLong() and 0xffffffffL
            val stbl = child(mp4, child(mp4, video, "minf"), "stbl")
            // stsz content is version/flags, then sample_size, then sample_count, which is read
            // here.
            mp4.seek(child(mp4, stbl, "stsz").start + 8)
            val samples = mp4.readInt().toLong() and 0xffffffffL
            // stts content is version/flags and entry_count, then the first entry's sample_count
            // (skipped) and sample_delta.
            mp4.seek(child(mp4, stbl, "stts").start + 4)
            check(mp4.readInt() > 0) { "Clip has no sample timing" }
            mp4.skipBytes(4)
            // Rounded up, so a span that rounding moved by a microsecond still passes.
            val frameUs = ((mp4.readInt().toLong() and 0xffffffffL) * 1_000_000 + timescale - 1) / timescale
            check(samples == metadata.getLong("frames")) { "Clip frame count mismatch" }
            val span = metadata.getLong("sourceLastUs") - metadata.getLong("sourceFirstUs")
            // Example: delta 3003 at timescale 90000 gives frameUs 33367, so the duration may
            // differ from the span by up to 33367 µs.
            check(abs(duration * 1_000_000 / timescale - span) <= frameUs) { "Clip duration mismatch" }
        }
    }

    private class Box(val type: String, val start: Long, val end: Long)

    // Lists the boxes between from and to; start is where each box's content begins.
    private fun children(mp4: RandomAccessFile, from: Long, to: Long): List<Box> {
        val boxes = mutableListOf<Box>()
        var at = from
        while (at + 8 <= to) {
            mp4.seek(at)
            var size = mp4.readInt().toLong() and 0xffffffffL
            val type = read(mp4, at + 4, 4).toString(Charsets.US_ASCII)
            var header = 8L
            // Size 1 means a 64-bit size follows and the header is 16 bytes; size 0 means the box
            // runs to the end of the range.
            if (size == 1L) { size = mp4.readLong(); header = 16 } else if (size == 0L) size = to - at
            // size is at least the 8-byte header, so each pass advances and the loop ends.
            check(size >= header && at + size <= to) { "Clip box out of bounds" }
            boxes += Box(type, at + header, at + size)
            at += size
        }
        return boxes
    }

    private fun child(mp4: RandomAccessFile, parent: Box, type: String) =
        children(mp4, parent.start, parent.end).firstOrNull { it.type == type } ?: error("Clip has no $type box")

    private fun read(mp4: RandomAccessFile, at: Long, count: Int) = ByteArray(count).also { mp4.seek(at); mp4.readFully(it) }
}
