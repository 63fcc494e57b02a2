/*
 * STAND-IN: the Internet match server. The real one is a hosted HTTPS service that this project
 * does not hold; this is a small in-memory replacement on https://localhost with a generated
 * certificate that this JVM is made to trust. It serves only the calls CloudSession, CloudHttp and
 * CloudMedia make, keeps their state for real (matches, devices, tokens, revisions, invites,
 * reviews, uploads, key envelopes), checks tokens, DPoP proofs and signatures, and pushes events to
 * each socket. Every body and event it sends passes CloudJson.
 */
package com.solreto.cricketreplay.stubs

import com.solreto.cricketreplay.CloudCrypto
import com.solreto.cricketreplay.CloudFailure
import com.solreto.cricketreplay.CloudJson
import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowSystemClock

/**
 * Serves the match API over HTTPS from an in-memory MockWebServer on localhost, with every request
 * running through handle under this object's lock, which turns a CloudFailure into its status and
 * error code (adding Retry-After on 429) and any other exception into 400 invalid_request. A
 * caller first posts a challenge, then spends it once on create, join or resume; bootstrap checks
 * that step, and admitted issues a token that replaces any earlier token of the same device. Every
 * later call needs that token and a DPoP proof from the device's signing key. Host decisions,
 * settings changes, review steps and socket opens or closes each raise the match revision, and
 * push sends each open connection its own snapshot over the event socket.
 */
class MatchServer : Closeable {
    private class Device(val id: String, val label: String, val signingKey: JSONObject, val agreementKey: JSONObject, val requestedRole: Any) {
        var decision = "pending"
        var grant: Any = JSONObject.NULL
        var revision = 0L
    }
    private class Review(val request: JSONObject) {
        var state = "requested"
        var error: String? = null
        var descriptor: String? = null
        var payload = JSONObject()
        var upload: String? = null
        var content: ByteArray? = null
        val envelopes = mutableMapOf<String, JSONObject>()
    }
    private class Connection(val id: String, val device: Device, val socket: WebSocket)
    private class Match(val id: String, var config: JSONObject, val expiresAt: Long) {
        var revision = 1L
        val devices = linkedMapOf<String, Device>()
        val invites = mutableMapOf<String, JSONObject>()
        val reviews = linkedMapOf<String, Review>()
        var latestReview: Any = JSONObject.NULL
        var settings: JSONObject? = null
        var capture: Any = JSONObject.NULL
        var ended = false
        val connections = mutableListOf<Connection>()
        val host get() = devices.values.first { it.decision == "host" }
        val camera get() = devices.values.firstOrNull { it.decision == "camera" }
    }

    private val server = MockWebServer()
    private val challenges = mutableMapOf<String, JSONObject>()
    private val matches = mutableMapOf<String, Match>()
    private val tokens = mutableMapOf<String, Pair<Match, Device>>()
    // Tokens replaced by a later bootstrap of the same device; they answer 401 token_expired.
    private val replaced = mutableSetOf<String>()
    // Challenge times per signing key, for the limit of 30 a minute.
    private val asked = mutableMapOf<String, MutableList<Long>>()
    // Transit time of a clock probe on its way to the camera: the shared clock moves on by it
    // before the probe is relayed, as a real network's delay shows on the camera's clock.
    @Volatile var probeDelayMs = 0L
    val origin: String

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start()
        origin = "https://localhost:${server.port}"
    }

    override fun close() = server.shutdown()

    @Synchronized private fun handle(request: RecordedRequest): MockResponse = try {
        route(request, request.path!!.substringBefore('?').removePrefix("/v1/").split("/"))
    } catch (failure: CloudFailure) {
        answer(JSONObject().put("error", JSONObject().put("code", failure.code)), failure.status)
            .apply { if (failure.status == 429) setHeader("Retry-After", failure.retryAfterSeconds) }
    } catch (error: Exception) {
        answer(JSONObject().put("error", JSONObject().put("code", "invalid_request")), 400)
    }

    private fun route(request: RecordedRequest, parts: List<String>): MockResponse {
        val method = request.method!!
        if (method == "POST" && parts == listOf("challenges")) {
            val body = json(request)
            val now = System.currentTimeMillis()
            val times = asked.getOrPut(CloudCrypto.sha(CloudCrypto.canonical(body.getJSONObject("signing_key")))) { mutableListOf() }
            times.removeAll { it <= now - 60_000 }
            if (times.size >= 30) throw CloudFailure(429, "rate_limited", ((times.first() + 60_000 - now) / 1000 + 1).toInt())
            times += now
            val challenge = JSONObject().put("challenge_id", UUID.randomUUID().toString()).put("nonce", UUID.randomUUID().toString())
            challenges[challenge.getString("challenge_id")] = JSONObject(body.toString()).put("nonce", challenge.getString("nonce"))
            return answer(challenge)
        }
        if (method == "POST" && parts == listOf("matches")) return create(request)
        if (parts.size < 2 || parts[0] != "matches") throw CloudFailure(404, "not_found")
        val match = matches[parts[1]] ?: throw CloudFailure(404, "not_found")
        val rest = parts.drop(2)
        if (method == "POST" && rest == listOf("devices")) return join(request, match)
        if (method == "POST" && rest == listOf("resume")) return resume(request, match)
        val (_, device) = caller(request, match)
        val isHost = device.decision == "host"
        val isCamera = device.decision == "camera"
        val key = rest.joinToString("/")
        return when {
            method == "GET" && key == "self" -> answer(JSONObject().put("device_id", device.id).put("decision", device.decision)
                .put("grant", device.grant).put("decision_revision", device.revision).put("expires_at_ms", match.expiresAt))
            method == "GET" && key == "" -> answer(snapshot(match, device, null))
            method == "GET" && key == "events" -> MockResponse().withWebSocketUpgrade(Events(match, device))
            method == "POST" && key == "invites" && isHost -> invite(request, match, json(request))
            method == "POST" && rest.size == 3 && rest[0] == "devices" && rest[2] == "decision" && isHost -> decide(match, rest[1], json(request))
            method == "PATCH" && key == "settings" && isHost -> {
                val body = json(request)
                revision(match, body)
                match.settings = JSONObject().put("change_id", UUID.randomUUID().toString()).put("state", "pending").put("config", body.getJSONObject("config"))
                changed(match)
            }
            method == "POST" && rest.size == 3 && rest[0] == "settings" && rest[2] == "ack" && isCamera -> {
                val body = signed(json(request), device.signingKey, "oml-settings-ack+jwt", match)
                val change = checkNotNull(match.settings)
                check(change.getString("change_id") == rest[1] && body.getString("change_id") == rest[1] && change.getString("state") == "pending")
                check(CloudCrypto.same(change.getJSONObject("config"), body.getJSONObject("config")))
                match.config = body.getJSONObject("config"); change.put("state", "applied")
                changed(match)
            }
            method == "POST" && key == "leave" && !isHost -> {
                device.decision = "left"
                match.connections.filter { it.device === device }.forEach { it.socket.close(1000, "left") }
                changed(match)
            }
            method == "POST" && key == "end" && isHost -> {
                revision(match, json(request))
                match.ended = true
                match.connections.forEach { it.socket.send(event(match, "match_ended", JSONObject()).toString()) }
                answer(JSONObject().put("state", "ended"))
            }
            rest.firstOrNull() == "reviews" -> review(request, match, device, rest.drop(1))
            else -> throw CloudFailure(409, "not_allowed")
        }
    }

    private fun review(request: RecordedRequest, match: Match, device: Device, rest: List<String>): MockResponse {
        val method = request.method!!
        if (method == "POST" && rest.isEmpty()) {
            check(device.decision == "host")
            val command = json(request)
            val body = signed(command, device.signingKey, "oml-review+jwt", match)
            check(body.getString("camera_id") == match.camera?.id)
            match.reviews[body.getString("request_id")] = Review(command)
            changed(match)
            return answer(JSONObject().put("review_id", body.getString("request_id")).put("state", "requested"))
        }
        val review = match.reviews[rest.firstOrNull()] ?: throw CloudFailure(404, "not_found")
        val id = rest[0]
        val camera = device.decision == "camera" && device.id == review.request.getString("camera_id")
        val recipient = device.decision in setOf("host", "viewer")
        val tail = rest.drop(1)
        return when {
            method == "GET" && tail.isEmpty() -> answer(JSONObject().put("review_id", id).put("state", review.state)
                .apply { review.error?.let { put("error_code", it) } })
            method == "POST" && tail == listOf("ack") && camera -> {
                val body = signed(json(request), device.signingKey, "oml-review-ack+jwt", match)
                check(body.getString("review_id") == id)
                if (body.getString("state") == "failed") { review.state = "failed"; review.error = body.getString("error_code") }
                else if (review.state == "requested") review.state = "extracting"
                changed(match)
            }
            method == "POST" && tail == listOf("uploads") && camera -> {
                val descriptor = json(request).getString("descriptor")
                val payload = CloudCrypto.verify(descriptor, device.signingKey, "oml-descriptor+jwt")
                check(payload.getString("review_id") == id && payload.getString("camera_id") == device.id && payload.getString("match_id") == match.id)
                review.descriptor = descriptor; review.payload = payload; review.content = null
                review.upload = "/v1/matches/${match.id}/reviews/$id/uploads/${UUID.randomUUID()}"
                answer(JSONObject().put("upload_url", review.upload))
            }
            method == "PUT" && tail.size == 2 && tail[0] == "uploads" && camera && request.path == review.upload -> {
                review.content = request.body.readByteArray()
                answer(JSONObject().put("received_bytes", review.content!!.size))
            }
            method == "POST" && tail.size == 3 && tail[0] == "uploads" && tail[2] == "complete" && camera && request.path == "${review.upload}/complete" -> {
                val content = checkNotNull(review.content)
                val body = json(request)
                check(content.size.toLong() == review.payload.getLong("ciphertext_bytes") && body.getLong("ciphertext_bytes") == content.size.toLong())
                val sha = CloudCrypto.sha(content)
                check(sha == review.payload.getString("ciphertext_sha256") && body.getString("ciphertext_sha256") == sha)
                review.state = "available"; match.latestReview = id
                changed(match)
            }
            method == "POST" && tail.size == 2 && tail[0] == "keys" && camera -> {
                val envelope = json(request)
                val unsigned = JSONObject(envelope.toString()).apply { remove("signature") }.put("version", 1)
                    .put("match_id", match.id).put("review_id", id).put("camera_id", device.id)
                check(CloudCrypto.same(CloudCrypto.verify(envelope.getString("signature"), device.signingKey, "oml-key-envelope+jwt"), unsigned))
                check(envelope.getString("recipient_id") == tail[1] && match.devices[tail[1]]?.decision in setOf("host", "viewer"))
                review.envelopes[tail[1]] = envelope
                answer(JSONObject().put("recipient_id", tail[1]))
            }
            method == "GET" && tail == listOf("keys", "self") && recipient -> {
                val envelope = review.envelopes[device.id]
                if (review.state != "available" || envelope == null) throw CloudFailure(409, "key_unavailable")
                val cameraDevice = match.devices.getValue(review.request.getString("camera_id"))
                answer(JSONObject().put("camera_id", cameraDevice.id).put("camera_signing_key", cameraDevice.signingKey)
                    .put("camera_grant", cameraDevice.grant).put("descriptor", review.descriptor).put("envelope", envelope))
            }
            method == "GET" && tail == listOf("content") && recipient && review.state == "available" && device.id in review.envelopes -> {
                val content = checkNotNull(review.content)
                val tag = "\"${review.payload.getString("ciphertext_sha256")}\""
                val from = request.getHeader("Range")?.takeIf { request.getHeader("If-Range") == tag }
                    ?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
                val response = MockResponse().setHeader("ETag", tag).setHeader("Content-Type", "application/octet-stream")
                if (from == null) response.setBody(Buffer().write(content))
                else response.setResponseCode(206).setHeader("Content-Range", "bytes $from-${content.size - 1}/${content.size}")
                    .setBody(Buffer().write(content, from, content.size - from))
            }
            else -> throw CloudFailure(409, "not_allowed")
        }
    }

    private fun create(request: RecordedRequest): MockResponse {
        val body = bootstrap(request, "/v1/matches")
        val config = body.getJSONObject("config")
        check(config.getInt("review_seconds") in 1..config.getInt("retention_seconds"))
        val match = Match(UUID.randomUUID().toString(), config, System.currentTimeMillis() + 6 * 3600_000L)
        val host = Device(UUID.randomUUID().toString(), "Host", body.getJSONObject("signing_key"), body.getJSONObject("agreement_key"), JSONObject.NULL)
        host.decision = "host"
        match.devices[host.id] = host
        matches[match.id] = match
        return admitted(match, host)
    }

    private fun join(request: RecordedRequest, match: Match): MockResponse {
        val body = bootstrap(request, "/v1/matches/${match.id}/devices")
        if (match.ended) throw CloudFailure(410, "ended")
        val invite = match.invites[body.getString("invite_id")] ?: throw CloudFailure(403, "invite_invalid")
        if (invite.getString("invite_secret") != body.getString("invite_secret") || invite.getLong("expires_at_ms") <= System.currentTimeMillis())
            throw CloudFailure(403, "invite_invalid")
        check(body.getString("requested_role") in setOf("camera", "viewer"))
        val device = Device(UUID.randomUUID().toString(), body.getString("label"), body.getJSONObject("signing_key"),
            body.getJSONObject("agreement_key"), body.getString("requested_role"))
        match.devices[device.id] = device
        changed(match)
        return admitted(match, device)
    }

    private fun resume(request: RecordedRequest, match: Match): MockResponse {
        val body = bootstrap(request, "/v1/matches/${match.id}/resume")
        val device = match.devices[body.getString("device_id")] ?: throw CloudFailure(403, "access_blocked")
        check(CloudCrypto.same(device.signingKey, body.getJSONObject("signing_key")))
        if (match.ended) throw CloudFailure(410, "ended")
        if (device.decision in setOf("rejected", "revoked", "left")) throw CloudFailure(403, "access_blocked")
        return admitted(match, device)
    }

    // Checks the challenge: the request hash without challenge_id, and a proof over its nonce by the
    // key the challenge was made for. The signing key comes back in the body for the caller.
    private fun bootstrap(request: RecordedRequest, path: String): JSONObject {
        val body = json(request)
        val challenge = challenges.remove(body.getString("challenge_id")) ?: throw CloudFailure(403, "challenge_invalid")
        body.remove("challenge_id")
        val hash = CloudCrypto.sha(CloudCrypto.canonical(JSONObject().put("method", "POST").put("path", path).put("body", body)))
        val key = challenge.getJSONObject("signing_key")
        val proof = CloudCrypto.verify(request.getHeader("DPoP")!!, key, "dpop+jwt")
        check(challenge.getString("request_sha256") == hash && proof.getString("nonce") == challenge.getString("nonce") &&
            proof.getString("htm") == "POST" && proof.getString("htu") == origin(request) + path)
        if (body.has("signing_key")) check(CloudCrypto.same(body.getJSONObject("signing_key"), key))
        return body.put("signing_key", key)
    }

    private fun admitted(match: Match, device: Device): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens.filterValues { it.second === device }.keys.forEach { tokens.remove(it); replaced += it }
        tokens[token] = Pair(match, device)
        return answer(JSONObject().put("match_id", match.id).put("device_id", device.id).put("access_token", token)
            .put("expires_at_ms", match.expiresAt).put("server_time_ms", System.currentTimeMillis()))
    }

    // The token names the device; its DPoP proof must be signed by that device for this request.
    private fun caller(request: RecordedRequest, match: Match): Pair<Match, Device> {
        val token = request.getHeader("Authorization")?.removePrefix("DPoP ") ?: ""
        val (owner, device) = tokens[token] ?: throw CloudFailure(401, if (token in replaced) "token_expired" else "unauthorized")
        if (owner !== match) throw CloudFailure(403, "access_blocked")
        if (match.ended) throw CloudFailure(410, "ended")
        if (device.decision in setOf("rejected", "revoked", "left")) throw CloudFailure(403, "access_blocked")
        val proof = CloudCrypto.verify(request.getHeader("DPoP") ?: "", device.signingKey, "dpop+jwt")
        val ath = CloudCrypto.b64(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()))
        if (proof.getString("htm") != request.method || proof.getString("htu") != origin(request) + request.path!!.substringBefore('?') ||
            proof.getString("ath") != ath) throw CloudFailure(401, "proof_invalid")
        return Pair(match, device)
    }

    private fun invite(request: RecordedRequest, match: Match, body: JSONObject): MockResponse {
        val host = match.host
        val invite = JSONObject().put("kind", QR_KIND).put("version", 1).put("origin", origin(request))
            .put("match_id", match.id).put("invite_id", body.getString("invite_id")).put("invite_secret", UUID.randomUUID().toString())
            .put("host_id", host.id).put("host_signing_key", host.signingKey).put("host_agreement_key", host.agreementKey)
            .put("expires_at_ms", System.currentTimeMillis() + 10 * 60_000L)
        match.invites[invite.getString("invite_id")] = invite
        return answer(invite)
    }

    private fun decide(match: Match, id: String, body: JSONObject): MockResponse {
        revision(match, body)
        val device = match.devices[id] ?: throw CloudFailure(404, "not_found")
        val grant = CloudCrypto.verify(body.getString("grant"), match.host.signingKey, "oml-grant+jwt")
        val decision = grant.getString("decision")
        check(grant.getString("match_id") == match.id && grant.getString("device_id") == id && grant.getLong("decision_revision") == match.revision + 1 &&
            grant.getLong("expires_at_ms") == match.expiresAt && CloudCrypto.same(grant.getJSONObject("signing_key"), device.signingKey) &&
            CloudCrypto.same(grant.getJSONObject("agreement_key"), device.agreementKey))
        when (decision) {
            "camera", "viewer" -> check(device.decision == "pending" && device.requestedRole == decision && (decision == "viewer" || match.camera == null))
            "rejected" -> check(device.decision == "pending")
            "revoked" -> check(device.decision in setOf("camera", "viewer"))
            else -> error("Unknown decision")
        }
        match.revision += 1
        device.decision = decision; device.grant = body.getString("grant"); device.revision = match.revision
        val change = event(match, "admission_changed", JSONObject().put("device_id", id).put("decision", decision))
        match.connections.filter { it.device === device }.forEach { it.socket.send(change.toString()) }
        return changed(match)
    }

    private fun revision(match: Match, body: JSONObject) {
        if (body.getLong("expected_revision") != match.revision) throw CloudFailure(409, "revision_conflict")
    }

    // A change moves the revision on and sends each connection its own snapshot.
    private fun changed(match: Match): MockResponse {
        match.revision += 1
        push(match)
        return answer(JSONObject().put("revision", match.revision))
    }

    private fun push(match: Match) {
        for (connection in match.connections.filter { it.device.decision !in setOf("rejected", "revoked", "left") }) {
            connection.socket.send(event(match, "snapshot", snapshot(match, connection.device, connection.id)).toString())
        }
    }

    private fun snapshot(match: Match, device: Device, connection: String?): JSONObject {
        val camera = match.camera
        val isCamera = device === camera
        val roster = match.devices.values.filter { it.decision != "left" }.map { row ->
            JSONObject().put("device_id", row.id).put("label", row.label).put("requested_role", row.requestedRole)
                .put("decision", row.decision).put("connected", match.connections.any { it.device === row })
                .put("signing_key", row.signingKey).put("agreement_key", row.agreementKey)
                .put("grant", row.grant).put("decision_revision", row.revision)
        }
        val command = match.reviews.values.lastOrNull { it.state == "requested" }?.request
        val settings = match.settings?.takeIf { it.getString("state") == "pending" }
        return JSONObject()
            .put("self", JSONObject().put("device_id", device.id).put("decision", device.decision).put("grant", device.grant).put("decision_revision", device.revision))
            .put("roster", JSONArray(roster))
            .put("config", match.config)
            .put("capture", match.capture)
            .put("camera_connection_id", match.connections.lastOrNull { it.device === camera }?.id ?: "")
            .put("review_command", command?.takeIf { isCamera } ?: JSONObject.NULL)
            .put("settings_command", settings?.takeIf { isCamera }?.let { JSONObject().put("change_id", it.getString("change_id")).put("config", it.getJSONObject("config")) } ?: JSONObject.NULL)
            .put("recipients", JSONArray(if (isCamera) roster.filter { it.getString("decision") in setOf("host", "viewer") } else emptyList()))
            .put("latest_review_id", match.latestReview)
            .put("settings_change", match.settings ?: JSONObject.NULL)
            .put("camera_label", camera?.label ?: JSONObject.NULL)
            .put("revision", match.revision)
            .apply { connection?.let { put("connection_id", it) } }
    }

    private fun event(match: Match, type: String, payload: JSONObject) = JSONObject().put("version", 1).put("event_id", UUID.randomUUID().toString())
        .put("match_id", match.id).put("revision", match.revision).put("type", type).put("payload", payload)

    // One socket of one device: a snapshot on open; heartbeats are answered, capture status is
    // kept and shared, and clock probes and replies go to the connection they name.
    private inner class Events(private val match: Match, private val device: Device) : WebSocketListener() {
        private lateinit var connection: Connection

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@MatchServer) {
                connection = Connection(UUID.randomUUID().toString(), device, webSocket)
                match.connections += connection
                push(match)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@MatchServer) {
                val frame = CloudJson.objectValue(text)
                if (frame.getString("match_id") != match.id || match.ended || device.decision in setOf("rejected", "revoked", "left")) return
                val payload = frame.getJSONObject("payload")
                when (frame.getString("type")) {
                    "heartbeat" -> webSocket.send(event(match, "heartbeat", JSONObject()).toString())
                    "capture_status" -> if (device.decision == "camera") { match.capture = payload; push(match) }
                    "clock_probe" -> if (device.decision == "host") {
                        ShadowSystemClock.advanceBy(Duration.ofMillis(probeDelayMs))
                        relay("clock_probe", payload, payload.getString("camera_connection_id"))
                    }
                    "clock_reply" -> if (device.decision == "camera") relay("clock_reply", payload, payload.getString("host_connection_id"))
                }
            }
        }

        private fun relay(type: String, payload: JSONObject, target: String) {
            match.connections.firstOrNull { it.id == target }?.socket?.send(event(match, type, payload).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { gone() }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone() }

        private fun gone() {
            synchronized(this@MatchServer) { if (::connection.isInitialized && match.connections.remove(connection)) push(match) }
        }
    }

    private fun signed(body: JSONObject, key: JSONObject, typ: String, match: Match): JSONObject {
        val unsigned = JSONObject(body.toString()).apply { remove("signature") }
        check(CloudCrypto.same(CloudCrypto.verify(body.getString("signature"), key, typ), JSONObject(unsigned.toString()).put("version", 1).put("match_id", match.id)))
        return unsigned
    }

    private fun json(request: RecordedRequest) = CloudJson.objectValue(request.body.readUtf8())

    private fun origin(request: RecordedRequest) = "https://" + request.getHeader("Host")

    private fun answer(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString().also(CloudJson::objectValue))

    companion object {
        // The QR kind the app's validateQR expects.
        private const val QR_KIND = "one-more-look-cloud"
        private const val PEM = "cricketreplay.standin.certificate"

        // One certificate for the whole JVM, kept in a system property because each Robolectric
        // sandbox loads this class again; the truststore properties point the JVM at it.
        private val certificate: HeldCertificate by lazy {
            System.getProperty(PEM)?.let(HeldCertificate::decode) ?: HeldCertificate.Builder().addSubjectAlternativeName("localhost").build().also {
                val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", it.certificate) }
                val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
                file.outputStream().use { out -> store.store(out, "changeit".toCharArray()) }
                System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty(PEM, it.certificatePem() + it.privateKeyPkcs8Pem())
            }
        }
    }
}
