package com.solreto.cricketreplay

import java.io.File
import java.security.MessageDigest
import kotlin.math.abs
import org.json.JSONObject

object SampleTransfer {
    // Lowercase hex SHA-256 of the file, read in chunks so large clips are not held in memory.
    fun checksum(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // The metadata must describe one clip: its span ends at or before sourceLastUs, fits the
    // review length, and endpointErrorUs is the distance from the requested time to the last frame.
    fun recordingMetadata(metadata: JSONObject) {
        val first = metadata.getLong("sourceFirstUs")
        val last = metadata.getLong("sourceLastUs")
        val review = metadata.getInt("reviewSeconds")
        check(metadata.getInt("frames") >= 1) { "Clip has no frames" }
        check(first <= last && last - first <= review * 1_000_000L) { "Clip span mismatch" }
        check(review in 1..metadata.getInt("retentionSeconds")) { "Review length mismatch" }
        check(metadata.getLong("endpointErrorUs") == abs(metadata.getLong("requestedSourceUs") - last)) { "Clip endpoint mismatch" }
    }
}
