/*
 * Encrypts a recorded clip under a fresh AES-256-GCM key, uploads it with a signed descriptor,
 * passes the key to approved recipients in signed envelopes, and on the receiving side downloads,
 * verifies and decrypts the clip. upload returns an Exported that owns the temporary ciphertext
 * file and the key. envelopes may read that Exported many times, recording in it which deliveries
 * are done so persist can save progress. download mirrors both: it rebuilds the same AAD and the
 * same signed envelope shape, and rejects the clip if any signed field, size or checksum differs.
 * Failure paths in upload and download delete the temporary files they created and zero the key
 * bytes.
 */
package com.solreto.cricketreplay

import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object CloudMedia {
    /**
     * Largest accepted plaintext clip, 32 MiB; download applies the same bound to the descriptor's
     * plaintext size.
     */
    private const val LIMIT = 32L * 1024L * 1024L
    /**
     * Free space that must remain beyond twice the clip size, 64 MiB, checked before either method
     * creates a temporary file.
     */
    private const val FLOOR = 64L * 1024L * 1024L

    // Binds the ciphertext to its match, review, camera and capture generation.
    private fun aad(matchId: String, reviewId: String, camera: String, generation: String) =
        ("oml-cloud-v1\n$matchId\n$reviewId\n$camera\n$generation").toByteArray()

    /**
     * Result of a finished upload: review id, clip key, signed descriptor, ciphertext file, and
     * the time after which envelopes stops sending keys. It takes ownership of the key and file
     * from upload; delete() removes the file and overwrites the key with zeros.
     */
    data class Exported(
        val review: String,
        val key: ByteArray,
        val descriptor: String,
        val file: File,
        val expiry: Long,
    ) {
        // Deliveries already posted, keyed "deviceId:revision", so a recipient whose decision
        // revision changes is delivered again. Declared in the body, so neither this set nor
        // envelopes is part of the data class's equals, hashCode or copy.
        val delivered = mutableSetOf<String>()
        // Signed envelope bodies by the same delivery key, kept so a retried post sends the
        // identical envelope rather than wrapping and signing again.
        val envelopes = mutableMapOf<String, JSONObject>()
        fun delete() { file.delete(); key.fill(0) }
    }

    fun upload(
        http: CloudHttp,
        crypto: CloudCrypto,
        path: String,
        request: JSONObject,
        original: File,
        metadata: JSONObject,
        saved: JSONObject,
        config: RecordingConfig,
        directory: File,
    ): Exported {
        // The clip must be 1 byte to 32 MiB, and its volume must keep more than twice its size
        // plus 64 MiB free; a 10 MiB clip needs more than 84 MiB. An empty clip fails here.
        check(original.length() in 1..LIMIT && original.parentFile!!.usableSpace > 2 * original.length() + FLOOR) {
            "Clip/storage limit reached"
        }
        val id = request.getString("request_id")
        val matchId = saved.getString("match_id")
        val camera = saved.getString("device_id")
        // Each upload draws its own random 256-bit key and 96-bit nonce, so one key is only ever
        // used with one nonce.
        val key = ByteArray(32).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val encrypted = File.createTempFile("cloud-", ".enc", directory)
        try {
            // download must rebuild this AAD byte for byte from descriptor fields, otherwise its
            // doFinal rejects the tag.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(
                    aad(
                        matchId,
                        id,
                        camera,
                        request.getString("capture_generation")
                    )
                )
            }
            // File layout: 12-byte nonce followed by the GCM ciphertext and tag.
            FileOutputStream(encrypted)
                .use { out ->
                    out.write(nonce)
                    // Streams the clip through the cipher in 256 KiB chunks; closing the
                    // CipherOutputStream runs doFinal and appends the 16-byte tag, so the file is
                    // complete only after both use blocks end.
                    CipherOutputStream(out, cipher).use { stream -> original.inputStream().use { it.copyTo(stream, 256 * 1024) } }
                }
            // Timing fields are renamed from camelCase to snake_case here; download maps them
            // back.
            val recording = JSONObject()
                .put("source_first_us", metadata.getLong("sourceFirstUs"))
                .put("source_last_us", metadata.getLong("sourceLastUs"))
                .put("requested_source_us", metadata.getLong("requestedSourceUs"))
                .put("endpoint_error_us", metadata.getLong("endpointErrorUs"))
                .put("frames", metadata.getInt("frames"))
                .put("retention_seconds", config.retentionSeconds)
                .put("review_seconds", config.reviewSeconds)
            // ciphertext_bytes is the file length including the nonce and tag, so a 1,000,000-byte
            // clip gives 1,000,028, the relation download checks.
            val payload = JSONObject().put("version", 1).put("match_id", matchId).put("review_id", id).put("camera_id", camera)
                .put("capture_generation", request.getString("capture_generation"))
                .put("host_tap_us", request.getLong("host_tap_us"))
                .put("camera_tap_us", request.getLong("camera_tap_us"))
                .put("plaintext_bytes", original.length()).put("ciphertext_bytes", encrypted.length())
                .put("plaintext_sha256", SampleTransfer.checksum(original))
                .put("ciphertext_sha256", SampleTransfer.checksum(encrypted)).put("recording", recording)
            // download verifies this against the camera signing key the server returns, using the
            // same type string.
            val descriptor = crypto.sign("oml-descriptor+jwt", payload)
            var lastError: Exception? = null
            // Two attempts at the whole URL request, PUT and completion sequence; a failure on the
            // second attempt, or a 401, 403 or 410 on either, ends the upload.
            repeat(2) {
                try {
                    val url = http.json("POST", "$path/reviews/$id/uploads", JSONObject().put("descriptor", descriptor)).getString("upload_url")
                    // The returned URL is accepted only under this review's uploads path and
                    // without "..", since the ciphertext and its completion call go to it.
                    check(url.startsWith("$path/reviews/$id/uploads/") && !url.contains(".."))
                    http.execute(
                        http.request(
                            "PUT",
                            url,
                            encrypted.asRequestBody("application/octet-stream".toMediaType())
                        )
                    )
                    http.json("POST", "$url/complete", JSONObject().put("ciphertext_bytes", encrypted.length()).put("ciphertext_sha256", payload.getString("ciphertext_sha256")))
                    // On success the key and file are not cleared; ownership moves to Exported.
                    // Expiry is the earlier of 30 minutes from now and the saved match expiry.
                    return Exported(
                        id,
                        key,
                        descriptor,
                        encrypted,
                        minOf(
                            System.currentTimeMillis() + 30 * 60_000,
                            saved.getLong("expires_at_ms")
                        )
                    )
                } catch (e: Exception) {
                    lastError = e
                    if (e is CloudFailure && e.status in setOf(401, 403, 410)) throw e
                }
            }
            // Reached only after both attempts failed without an early throw, so lastError is set.
            throw checkNotNull(lastError)
        } catch (e: Exception) {
            // Any failure, including a status error rethrown above, deletes the ciphertext file
            // and zeroes the key before propagating.
            encrypted.delete(); key.fill(0); throw e
        }
    }

    /**
     * Delivers the clip key to each recipient in the snapshot, skipping finished deliveries, and
     * calls persist after caching a new envelope and after each successful post. A recipient
     * failing a check or post throws and stops the loop; earlier recipients stay recorded.
     */
    fun envelopes(
        http: CloudHttp,
        crypto: CloudCrypto,
        path: String,
        export: Exported,
        snapshot: JSONObject,
        saved: JSONObject,
        persist: () -> Unit,
    ) {
        // After export.expiry no key is sent; a missing recipients array also returns without
        // work.
        if (System.currentTimeMillis() >= export.expiry) return
        val recipients = snapshot.optJSONArray("recipients") ?: return
        for (n in 0 until recipients.length()) {
            val recipient = recipients.getJSONObject(n)
            val id = recipient.getString("device_id")
            val revision = recipient.getLong("decision_revision")
            val delivery = "$id:$revision"
            if (delivery in export.delivered) continue
            val key = recipient.getJSONObject("agreement_key")
            // A host recipient must be the saved host with the saved agreement and signing keys;
            // any other decision needs a host-signed grant.
            if (recipient.getString("decision") == "host") {
                check(
                    id == saved.getString("host_id") && CloudCrypto.same(
                        key,
                        saved.getJSONObject("host_agreement")
                    ) && CloudCrypto.same(
                        recipient.getJSONObject("signing_key"),
                        saved.getJSONObject("host_key")
                    )
                )
            } else {
                // The grant must name this match, device and revision, carry both keys and be
                // unexpired; a grant for revision 3 does not cover a recipient entry at revision
                // 4.
                val grant = CloudCrypto.verify(
                    recipient.getString("grant"),
                    saved.getJSONObject("host_key"),
                    "oml-grant+jwt",
                )
                check(
                    grant.getString("match_id") == saved.getString("match_id") &&
                        grant.getString("device_id") == id && grant.getString("decision") == "viewer" &&
                        grant.getLong("decision_revision") == revision && CloudCrypto.same(grant.getJSONObject("agreement_key"), key) &&
                        CloudCrypto.same(grant.getJSONObject("signing_key"), recipient.getJSONObject("signing_key")) &&
                        grant.getLong("expires_at_ms") > System.currentTimeMillis()
                )
            }
            // Reusing the cached envelope means a post that failed earlier is retried with the
            // same wrapped key and signature.
            val cached = export.envelopes[delivery]
            val body = cached ?: run {
                // The secret carries the base64 clip key bound to match, review, recipient,
                // revision and descriptor hash, and is passed to crypto.wrap with the recipient's
                // agreement key.
                val secret = JSONObject().put("key", CloudCrypto.b64(export.key)).put("match_id", saved.getString("match_id"))
                    .put("review_id", export.review).put("recipient_id", id).put("decision_revision", revision)
                    .put("descriptor_sha256", CloudCrypto.sha(export.descriptor.toByteArray()))
                val envelope = JSONObject().put("recipient_id", id).put("decision_revision", revision)
                    .put("descriptor_sha256", secret.getString("descriptor_sha256")).put("wrapped_key", crypto.wrap(key, secret))
                // The signature covers a copy of the envelope plus version, match, review and
                // camera, which are not posted; download rebuilds this object by removing the
                // signature and adding the same four fields, so both field sets must change
                // together.
                val signed = JSONObject(envelope.toString()).put("version", 1).put("match_id", saved.getString("match_id"))
                    .put("review_id", export.review).put("camera_id", saved.getString("device_id"))
                envelope.put("signature", crypto.sign("oml-key-envelope+jwt", signed)).also {
                    export.envelopes[delivery] = it
                    persist()
                }
            }
            // The delivery is marked only after the post returns; a failing post leaves it pending
            // for the next call.
            http.json("POST", "$path/reviews/${export.review}/keys/$id", body)
            export.delivered += delivery
            persist()
        }
    }

    /**
     * Fetches this device's key bundle, verifies the camera grant, descriptor and envelope,
     * unwraps the clip key, downloads the ciphertext with one resume attempt, decrypts it and
     * returns the plaintext with camelCase metadata. authorized is polled before requests, per
     * buffer and at the end, so revoked access aborts mid-transfer.
     */
    fun download(
        http: CloudHttp,
        crypto: CloudCrypto,
        path: String,
        id: String,
        directory: File,
        saved: JSONObject,
        expiry: Long,
        validate: (File, JSONObject) -> Unit,
        authorized: () -> Boolean,
    ): Pair<File, JSONObject> {
        check(authorized())
        val self = http.json("GET", "$path/reviews/$id/keys/self")
        val cameraKey = self.getJSONObject("camera_signing_key")
        // The camera grant must be signed by the saved host key and its expiry must equal the
        // expiry argument exactly, not merely lie in the future.
        val grant = CloudCrypto.verify(self.getString("camera_grant"), saved.getJSONObject("host_key"), "oml-grant+jwt")
        check(
            grant.getInt("version") == 1 && grant.getString("decision") == "camera" && grant.getString("match_id") == saved.getString("match_id") &&
                grant.getString("device_id") == self.getString("camera_id") && CloudCrypto.same(grant.getJSONObject("signing_key"), cameraKey) &&
                grant.getLong("expires_at_ms") == expiry
        )
        val descriptorText = self.getString("descriptor")
        // The descriptor is verified with the key that grant names, tying sizes and hashes to the
        // granted camera.
        val descriptor = CloudCrypto.verify(descriptorText, cameraKey, "oml-descriptor+jwt")
        check(
            descriptor.getInt("version") == 1 && descriptor.getString("match_id") == saved.getString("match_id") &&
                descriptor.getString("review_id") == id && descriptor.getString("camera_id") == self.getString("camera_id")
        )
        val envelope = self.getJSONObject("envelope")
        val signed = JSONObject(envelope.toString()).apply { remove("signature") }
            .put("version", 1).put("match_id", saved.getString("match_id")).put("review_id", id).put("camera_id", descriptor.getString("camera_id"))
        check(CloudCrypto.same(CloudCrypto.verify(envelope.getString("signature"), cameraKey, "oml-key-envelope+jwt"), signed))
        val secret = crypto.unwrap(envelope.getString("wrapped_key"))
        // The unwrapped secret and the plain envelope fields must both name this device and its
        // saved revision, and both descriptor hashes must equal the hash of the descriptor text
        // received here.
        check(
            secret.getString("match_id") == saved.getString("match_id") && secret.getString("review_id") == id &&
                secret.getString("recipient_id") == saved.getString("device_id") && secret.getLong("decision_revision") == saved.getLong("decision_revision") &&
                envelope.getLong("decision_revision") == saved.getLong("decision_revision") && envelope.getString("recipient_id") == saved.getString("device_id") &&
                envelope.getString("descriptor_sha256") == CloudCrypto.sha(descriptorText.toByteArray()) &&
                secret.getString("descriptor_sha256") == envelope.getString("descriptor_sha256")
        )
        // Only a 32-byte key is accepted, the size upload generates.
        val key = CloudCrypto.unb64(secret.getString("key"))
        check(key.size == 32)
        val cipherBytes = descriptor.getLong("ciphertext_bytes")
        val plainBytes = descriptor.getLong("plaintext_bytes")
        // Ciphertext is the 12-byte nonce plus the 16-byte GCM tag larger than the plaintext.
        check(plainBytes in 1..LIMIT && cipherBytes == plainBytes + 28 && directory.usableSpace > 2 * cipherBytes + FLOOR)
        val encrypted = File.createTempFile("received-", ".enc", directory)
        val plaintext = File.createTempFile("verified-", ".mp4", directory)
        try {
            // offset counts ciphertext bytes already written and is where the second attempt
            // resumes.
            var offset = 0L
            repeat(2) {
                // If the first attempt completed the file, the second iteration does nothing.
                if (offset == cipherBytes) return@repeat
                check(authorized())
                val request = http.request("GET", "$path/reviews/$id/content").newBuilder()
                // Resume a partial download, but only if the content is still the same.
                if (offset > 0) request.header("Range", "bytes=$offset-").header("If-Range", "\"${descriptor.getString("ciphertext_sha256")}\"")
                try {
                    http.client.newCall(request.build()).execute().use { response ->
                        if (!response.isSuccessful) throw CloudFailure(
                            response.code,
                            if (response.code in setOf(401, 403)) "access_blocked"
                            else "download_failed"
                        )
                        // A resumed response must be a 206 covering exactly the rest, e.g. "bytes
                        // 500000-1000027/1000028" at offset 500000.
                        if (offset > 0) check(
                            response.code == 206 && response.header(
                                "Content-Range"
                            ) == "bytes $offset-${cipherBytes - 1}/$cipherBytes"
                        )
                        // The ETag must be the quoted ciphertext hash on both full and resumed
                        // responses.
                        check(response.header("ETag") == "\"${descriptor.getString("ciphertext_sha256")}\"")
                        FileOutputStream(
                            encrypted,
                            offset > 0
                        )
                            .use { out ->
                                response.body!!.byteStream().use { input ->
                                    val buffer = ByteArray(256 * 1024)
                                    while (true) {
                                        check(authorized())
                                        val read = input.read(buffer)
                                        // Rejects a body longer than the descriptor's size before
                                        // writing the extra bytes.
                                        if (read < 0) break; check(offset + read <= cipherBytes); out.write(buffer, 0, read); offset += read
                                    }
                                }
                            }
                    }
                } catch (e: Exception) {
                    // Access errors fail at once; another error on the first attempt keeps offset
                    // and retries with a Range request, and on the second attempt it is rethrown.
                    if (e is CloudFailure && e.status in setOf(401, 403, 410)) throw e
                    if (it == 1) throw e
                }
            }
            // A body that ends early on the second attempt, or altered bytes anywhere, fail here.
            check(
                offset == cipherBytes && SampleTransfer.checksum(encrypted) == descriptor.getString(
                    "ciphertext_sha256"
                )
            )
            encrypted.inputStream().use { input ->
                val nonce = ByteArray(12); check(input.read(nonce) == 12)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                    updateAAD(
                        aad(
                            saved.getString("match_id"),
                            id,
                            descriptor.getString("camera_id"),
                            descriptor.getString("capture_generation")
                        )
                    )
                }
                plaintext.outputStream().use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        check(authorized())
                        val read = input.read(buffer)
                        // update may return null when no output is ready, hence the let.
                        if (read < 0) break; cipher.update(buffer, 0, read)?.let(out::write)
                    }
                    // doFinal checks the GCM tag against key, nonce, AAD and all ciphertext,
                    // throwing AEADBadTagException on mismatch.
                    out.write(cipher.doFinal())
                }
            }
            check(
                authorized() && plaintext.length() == plainBytes &&
                        SampleTransfer.checksum(plaintext) == descriptor.getString("plaintext_sha256")
            )
            val recording = descriptor.getJSONObject("recording")
            // Maps descriptor fields back to the keys upload read, adding requestedHostUs from the
            // host tap time.
            val metadata = JSONObject().put("sourceFirstUs", recording.getLong("source_first_us"))
                .put("sourceLastUs", recording.getLong("source_last_us"))
                .put("requestedHostUs", descriptor.getLong("host_tap_us"))
                .put("requestedSourceUs", recording.getLong("requested_source_us"))
                .put("endpointErrorUs", recording.getLong("endpoint_error_us"))
                .put("frames", recording.getInt("frames"))
                .put("retentionSeconds", recording.getInt("retention_seconds"))
                .put("reviewSeconds", recording.getInt("review_seconds"))
            // The requested source time must equal the camera tap time in the signed descriptor.
            check(metadata.getLong("requestedSourceUs") == descriptor.getLong("camera_tap_us"))
            SampleTransfer.recordingMetadata(metadata); validate(plaintext, metadata); check(authorized())
            return Pair(plaintext, metadata)
        } catch (e: Exception) {
            // The plaintext is deleted only on failure; on success the caller owns it.
            plaintext.delete(); throw e
        } finally {
            // The ciphertext file and key bytes are cleared whether or not the download succeeded.
            encrypted.delete(); key.fill(0)
        }
    }
}
