/*
 * Runs one device's part in an Internet match as host, camera or viewer. It creates or joins a
 * match over HTTP, keeps an event socket open, and tracks role, signed grant and expiry from
 * server snapshots and events. Most public operations run their bodies on the single-threaded
 * `queue`, which also runs a one-second `tick` that reconnects, sends heartbeats and reports
 * capture status. A review starts on the host with signed clock probes that the camera answers.
 * The camera then checks the signed request, extracts and uploads the clip on `mediaWorker`, and
 * the host downloads it there too. Results from `mediaWorker` come back through `enqueue` and are
 * dropped when `ioGeneration` or `socketEpoch` has moved on, while lasting state sits in `saved`
 * and is written with `crypto.save`.
 */
package com.solreto.cricketreplay

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * `httpFactory` builds the HTTP client for a server origin each time `activate` switches origin,
 * so callers can supply their own `CloudHttp` construction.
 */
internal class CloudSession(
    private val context: Context,
    internal val crypto: CloudCrypto = CloudCrypto(context),
    private val httpFactory: (CloudCrypto, String) -> CloudHttp = { key, origin -> CloudHttp(key, origin) }
) : MatchSession {
    // One worker thread, so every task queued here runs in submission order and needs no further
    // locking against other queued tasks.
    private val queue = ScheduledThreadPoolExecutor(1).apply {
        // Drop delayed tasks on shutdown and cancellation.
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false)
        setRemoveOnCancelPolicy(true)
    }
    // Clip uploads and downloads run here, off the control queue.
    private val mediaWorker = Executors.newSingleThreadExecutor()
    // Cache folder for exported clips, prefixed with `crypto.namespace`; it is created at
    // construction if missing.
    internal val directory = File(context.cacheDir, "${crypto.namespace}internet-media").also(File::mkdirs)
    // If loading throws or yields null, the session starts with no saved match, so `hasMatch` is
    // false.
    private var saved: JSONObject = runCatching { crypto.load() }.getOrNull() ?: JSONObject()
    // Exported clips keyed by review id; insertion order is used to evict the oldest once more
    // than three are kept.
    private val retained = mutableMapOf<String, CloudMedia.Exported>()
    private var api: CloudHttp? = null
    private var active = false
    // True only when a match was already saved at construction; `create` and `join` clear it, and
    // `status` reports it.
    private var restoredSession = saved.optString("match_id").isNotEmpty()
    private var foreground = true
    // Volatile because `canCapture` and `canReview` read `authority` and `role` from `mediaWorker`
    // tasks as well as from the queue.
    @Volatile private var authority = false
    @Volatile private var role = "none"
    private var current = JSONObject()
    private var socket: WebSocket? = null
    // Incremented whenever a socket is opened, cancelled or abandoned; socket listeners and queued
    // callbacks compare their captured epoch with it to ignore stale connections.
    internal var socketEpoch = 0L
    private var network = false
    private var connecting = false
    // Reconnect delay in milliseconds; it doubles on each disconnect up to 15000 and returns to
    // 1000 when a snapshot arrives.
    private var backoff = 1000L
    // Milliseconds on the `now() / 1000` scale before which `tick` will not try to reconnect.
    private var nextConnect = 0L
    // Microsecond `now()` value of the last socket message; `tick` treats 45 s of silence as a
    // lost connection.
    private var lastMessage = 0L
    private var lastHeartbeat = 0L
    // Counter for `status_sequence` in capture reports, reset to zero for each new socket.
    private var sequence = 0L
    // Device boot count from system settings, or -1 when unavailable; a change makes
    // `reportCapture` mint a new `own_boot` id.
    private val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
    // Regenerated whenever the recording state flips, and also when extraction is acknowledged;
    // probes and review requests must carry the current value.
    private var captureGeneration = UUID.randomUUID().toString()
    private var lastRecording = "stopped"
    private var lastCapture = 0L
    // Review ids and `settings:<change_id>` entries already acted on, persisted so that repeated
    // commands are ignored after a restart.
    private val handled = mutableSetOf<String>()
    // Camera's own signed clock replies keyed by probe id; at most eight are kept, and `extract`
    // needs them as evidence.
    private val replies = linkedMapOf<String, JSONObject>()
    // Host's signed probes keyed by probe id, used to match replies to what was sent.
    private val probes = linkedMapOf<String, JSONObject>()
    // Host's complete clock samples whose uncertainty is within 100000 µs; a review needs at least
    // four.
    private val samples = linkedMapOf<String, JSONObject>()
    // Uncertainties of up to 32 replies, in range or not, reported as the best observed value in
    // `status`.
    private val observedClock = mutableListOf<Long>()
    // Callback of the calibration in progress; non-null means one is running, and
    // `finishCalibration` clears it before calling it.
    private var measurement: ((Exception?) -> Unit)? = null
    private var measurementEpoch = 0L
    private var measurementStarted = 0L
    // Host's signed review request, persisted until its clip is downloaded or the server reports
    // it failed, expired or cancelled.
    private var pendingReview: JSONObject? = saved.optJSONObject("pending_review")
    private var reviewState = JSONObject()
    // `completed` and `previous` hold the two newest downloaded clips; another download deletes
    // the older file.
    private var completed: Pair<File, JSONObject>? = null
    private var previous: Pair<File, JSONObject>? = null
    // Incremented by `block`, `stop` and `destroy` so that uploads and downloads finishing later
    // discard their results.
    @Volatile private var ioGeneration = 0L
    // Match expiry in server milliseconds; zero until the first bootstrap or refresh.
    @Volatile private var expiry = 0L
    private var configuration = RecordingConfig(120, 20)
    // Server time in milliseconds paired with the local microsecond clock at the same moment, set
    // by `anchor`.
    private var serverAnchor = 0L
    private var monoAnchor = 0L
    // Transfer progress reported by `status`, reset by each download.
    private var transfer = JSONObject().put("state", "idle").put("bytes", 0).put("totalBytes", 0).put("checksumVerified", false)
    private var detail = "Internet match not started"
    // `pendingDownload` is retried by `tick`; `retryDownload` and `retryTap` keep the last
    // attempted id and its original tap for manual retries.
    private var pendingDownload: String? = null
    private var retryDownload: String? = null
    private var retryTap: Long? = null
    // Start of waiting for a clip key, so that `key_unavailable` is retried for up to 10 s.
    private var keyWaitStarted = 0L
    // `busy` allows only one extraction, upload or download at a time.
    private var busy = false
    // Set while a clip handed out by `acquireReview` is playing, so cleanup and new downloads hold
    // off.
    private var inUse = false

    // Asks the recorder for its status object; the answer may come from another thread.
    var recordingState: (((JSONObject) -> Unit) -> Unit)? = null
    var applySettings: ((RecordingConfig, (Exception?) -> Unit) -> Unit)? = null
    override var onRevoked: (() -> Unit)? = null
    override var onEndMatch: (((Exception?) -> Unit) -> Unit)? = null
    override var matchStatus: (((JSONObject) -> Unit) -> Unit)? = null
    override var onReview: ((Long, (Exception?) -> Unit) -> Unit)? = null
    override var onReviewCancelled: (() -> Unit)? = null
    override var exportReview: (((File?, JSONObject?, Exception?) -> Unit) -> Unit)? = null
    override var validateReceivedReview: ((File, JSONObject) -> Unit)? = null
    override val hostKey = ""
    // Before any anchor, `estimatedServerTime` is `Long.MAX_VALUE`, so this is false until the
    // session has server time.
    override val canCapture get() = authority && role == "camera" && estimatedServerTime() < expiry
    val canReview get() = authority && role in setOf("host", "viewer") && estimatedServerTime() < expiry
    val hasMatch get() = saved.optString("match_id").isNotEmpty()
    val recordingConfig get() = configuration
    // Throws when no match is saved, so callers check `hasMatch` or run only inside a match.
    private val matchId get() = saved.getString("match_id")
    private val path get() = "/v1/matches/$matchId"
    private val connection get() = current.optString("connection_id")
    private val hostKeyJson get() = saved.getJSONObject("host_key")
    // Monotonic clock in microseconds, unaffected by wall-clock changes.
    internal fun now() = SystemClock.elapsedRealtimeNanos() / 1000L
    // Server milliseconds estimated from the anchor: with `serverAnchor` 1_000_000 and 2_500_000
    // µs passed since `monoAnchor`, the result is 1_002_500.
    private fun estimatedServerTime() = if (serverAnchor == 0L) Long.MAX_VALUE else
        serverAnchor + (now() - monoAnchor) / 1000L

    init {
        // Every second, after a one-second start delay; any exception from `tick` goes to `failed`
        // instead of stopping the schedule.
        queue.scheduleWithFixedDelay({ runCatching(::tick).onFailure(::failed) }, 1, 1, TimeUnit.SECONDS)
        // Keep only the cached files still listed as saved exports.
        val keep = saved.optJSONArray("exports")?.let { exports ->
            (0 until exports.length()).map { exports.getJSONObject(it).optString("file") }.toSet()
        } ?: emptySet()
        // Deletes every cached file not named in the saved exports, including leftovers from an
        // earlier match.
        directory.listFiles()?.filter { file -> file.name !in keep }?.forEach(File::delete)
    }

    // Writes handled ids, the pending review and all retained exports into `saved`, then stores
    // the whole object through `crypto`.
    internal fun persist() {
        saved.put("handled", JSONArray(handled.toList()))
        saved.put("pending_review", pendingReview ?: JSONObject.NULL)
        saved.put(
            "exports",
            JSONArray(
                retained.values.map {
                    // The clip key is stored as base64 and decoded again by `restoreExports`.
                    JSONObject().put("review", it.review).put("key", CloudCrypto.b64(it.key))
                        .put("descriptor", it.descriptor).put("file", it.file.name).put("expiry", it.expiry)
                        .put("envelopes", JSONObject(it.envelopes)).put("delivered", JSONArray(it.delivered.toList()))
                }
            )
        )
        crypto.save(saved)
    }
    // Rebuilds `retained` from `saved` once; a non-empty map means restoring already happened.
    private fun restoreExports() {
        if (retained.isNotEmpty()) return
        val files = saved.optJSONArray("exports") ?: return
        for (index in 0 until files.length()) {
            // Each entry is restored on its own, so one malformed or rejected entry is skipped
            // without losing the others.
            runCatching {
                val value = files.getJSONObject(index)
                val target = File(directory, value.getString("file"))
                // Rejects a stored file name that resolves outside `directory`.
                check(target.canonicalFile.parentFile == directory.canonicalFile)
                // Entries past their wall-clock expiry, or whose file is gone, are dropped and
                // their file deleted.
                if (value.getLong("expiry") <= System.currentTimeMillis() || !target.isFile) {
                    target.delete()
                    return@runCatching
                }
                val restored = CloudMedia.Exported(
                    value.getString("review"),
                    CloudCrypto.unb64(value.getString("key")),
                    value.getString("descriptor"),
                    target,
                    value.getLong("expiry")
                )
                val envelopes = value.getJSONObject("envelopes")
                for (key in envelopes.keys()) restored.envelopes[key] = envelopes.getJSONObject(key)
                val delivered = value.getJSONArray("delivered")
                for (row in 0 until delivered.length()) restored.delivered += delivered.getString(row)
                retained[restored.review] = restored
            }
        }
    }

    // After the queue is shut down, submitted work is silently discarded.
    internal fun enqueue(action: () -> Unit) = try { queue.execute(action) } catch (_: RejectedExecutionException) {}
    // Errors set `detail` and go to `onError`; on success nothing is reported, so the action
    // itself must call its callback.
    private fun launch(onError: (Exception) -> Unit = {}, action: () -> Unit) = enqueue {
        try { action() } catch (error: Exception) { detail = error.message ?: "Internet operation failed"; onError(error) }
    }

    // Calls `done(null)` after the action, or `done(error)` after handling the error.
    private fun post(done: (Exception?) -> Unit = {}, action: () -> Unit) = enqueue {
        try {
            action()
            done(null)
        } catch (error: Exception) {
            // IO errors and 401, 403 or 410 responses go through `failed`, which blocks or
            // schedules a reconnect; other errors only update `detail`.
            if (error !is IOException && (error !is CloudFailure || error.status !in setOf(401, 403, 410))) {
                detail = error.message ?: "Operation unavailable"
            } else {
                failed(error)
            }
            done(error)
        }
    }

    // Selects the server origin and resumes any saved match on it.
    fun activate(origin: String, done: (Exception?) -> Unit) = post(done) {
        if (api?.origin != origin) {
            // Switching origin is refused while this session is active and holds a saved match.
            check(!active || !hasMatch) { "Leave the current match before changing server" }
            api = httpFactory(crypto, origin)
        }
        active = true; foreground = true
        if (hasMatch) {
            // A saved match can only be resumed on the origin it was made on.
            check(saved.getString("origin") == origin) { "Choose the original server or leave the saved match" }
            // Restores ids already acted on so that old review and settings commands are not run
            // again.
            saved.optJSONArray("handled")?.let { for (index in 0 until it.length()) handled += it.getString(index) }
            restoreExports()
            // An IO failure while resuming goes to `failed`, which schedules a reconnect, instead
            // of being reported to `done`.
            try { resume(); openSocket() } catch (error: IOException) { failed(error) }
        }
    }

    // Default config of 120 s retention and 20 s review.
    fun create(done: (Exception?) -> Unit) = createWithConfig(RecordingConfig(120, 20), done)

    fun createWithConfig(config: RecordingConfig, done: (Exception?) -> Unit) = post(done) {
        check(active && !hasMatch) { "Leave the existing match first" }
        val http = checkNotNull(api)
        // Registers this device as host, sending its signing and agreement public keys along with
        // the recording config.
        val result = http.bootstrap("create", "/v1/matches", JSONObject()
            .put("signing_key", crypto.publicKey).put("agreement_key", crypto.agreementKey)
            .put("config", JSONObject().put("retention_seconds", config.retentionSeconds).put("review_seconds", config.reviewSeconds)))
        restoredSession = false
        // Replaces any saved state with the new match, storing this device's own keys as the host
        // keys and marking it as host owner.
        saved = JSONObject().put("host_id", result.getString("device_id")).put("origin", http.origin)
            .put("match_id", result.getString("match_id")).put("device_id", result.getString("device_id"))
            .put("host_key", crypto.publicKey).put("host_agreement", crypto.agreementKey).put("host_owner", true)
        // `anchor` must run before `persist` so the expiry is saved, and `refresh` needs the saved
        // device id before the socket opens.
        anchor(result); persist(); refresh(); openSocket()
    }

    fun leave(done: (Exception?) -> Unit) = post(done) {
        // The host cannot leave; it must end the match instead.
        check(hasMatch && role != "host") { "Only participants can leave; Host ends the match" }
        call("POST", "/leave", JSONObject().put("device_id", saved.getString("device_id")))
    }

    // Checks a scanned QR against the configured origin; this throws if no server has been
    // activated.
    fun validateScannedQR(qr: JSONObject) = validateQR(qr, checkNotNull(api).origin)

    fun join(qr: JSONObject, done: (Exception?) -> Unit) = join(qr, "camera", done)

    fun join(qr: JSONObject, requestedRole: String, done: (Exception?) -> Unit) =
        join(qr, requestedRole, Build.MODEL.take(40), done)

    fun join(qr: JSONObject, requestedRole: String, label: String, done: (Exception?) -> Unit) = post(done) {
        // The label must be 1 to 40 code points, so an emoji counts as one character.
        check(label.isNotBlank() && label.codePointCount(0, label.length) <= 40) { "Enter a device name (1–40 characters)" }
        check(requestedRole in setOf("camera", "viewer")) { "Choose Camera or Viewer" }
        val http = checkNotNull(api)
        validateQR(qr, http.origin)
        // Rejoining the same match only resumes unless this device is still pending, in which case
        // it bootstraps again with the new invite.
        if (hasMatch) {
            check(matchId == qr.getString("match_id")) { "Leave the existing match first" }
            if (role != "pending") {
                resume(); openSocket(); return@post
            }
        }
        // Presents the invite id and secret from the QR along with this device's keys, label and
        // requested role.
        val result = http.bootstrap("join", "/v1/matches/${qr.getString("match_id")}/devices", JSONObject()
            .put("invite_id", qr.getString("invite_id")).put("invite_secret", qr.getString("invite_secret"))
            .put("signing_key", crypto.publicKey).put("agreement_key", crypto.agreementKey)
            .put("label", label.trim()).put("requested_role", requestedRole))
        restoredSession = false
        // The host's keys are taken from the QR, which `validateQR` already checked, and later
        // grants and probes are verified against them.
        saved = JSONObject().put("origin", http.origin).put("match_id", result.getString("match_id"))
            .put("device_id", result.getString("device_id")).put("host_id", qr.getString("host_id"))
            .put("host_key", qr.getJSONObject("host_signing_key")).put("host_agreement", qr.getJSONObject("host_agreement_key"))
            .put("host_owner", false)
        anchor(result); persist(); refresh(); openSocket()
    }

    // Stores the match expiry and pairs the server's time with the local monotonic clock.
    private fun anchor(result: JSONObject) {
        saved.put("expires_at_ms", result.getLong("expires_at_ms"))
        serverAnchor = result.getLong("server_time_ms")
        monoAnchor = now()
        expiry = result.getLong("expires_at_ms")
    }

    // Bootstraps a fresh session for the saved device, then reloads role and snapshot.
    private fun resume() {
        val http = checkNotNull(api)
        val result = http.bootstrap("resume", "$path/resume", JSONObject().put("device_id", saved.getString("device_id")))
        anchor(result); refresh()
    }

    // On `token_expired` the call resumes once and repeats with the same idempotency key, so the
    // server can treat both attempts as one request.
    private fun call(method: String, suffix: String, body: JSONObject? = null, key: String = UUID.randomUUID().toString()): JSONObject {
        return try {
            checkNotNull(api).json(method, path + suffix, body, key)
        } catch (error: CloudFailure) {
            if (error.status != 401 || error.code != "token_expired") throw error
            resume()
            checkNotNull(api).json(method, path + suffix, body, key)
        }
    }

    // Reads this device's admission decision, checks it, and loads a snapshot when admitted.
    private fun refresh() {
        val self = call("GET", "/self")
        val decision = self.getString("decision")
        // Rejection or revocation blocks the session at once.
        if (decision in setOf("rejected", "revoked")) return block(decision)
        if (decision == "host") {
            // Only the device that created the match may hold the host decision.
            check(saved.optBoolean("host_owner")) { "Host identity mismatch" }
        } else if (decision in setOf("camera", "viewer")) {
            // Camera and viewer decisions must come with a host-signed grant for this device's own
            // keys and revision.
            verifyGrant(self.getString("grant"), saved.getString("device_id"), decision,
                crypto.publicKey, crypto.agreementKey, self.getLong("decision_revision"))
        } else check(decision == "pending")
        saved.put("decision_revision", self.getLong("decision_revision")).also { persist() }
        role = decision; authority = role in setOf("host", "camera", "viewer")
        expiry = self.getLong("expires_at_ms")
        // Only an admitted device reads the full match snapshot.
        if (authority) acceptSnapshot(call("GET", ""))
        detail = if (authority) "Approved as $role" else "Waiting for host approval"
    }

    // Verifies a host-signed grant and requires every field to match, including the current expiry
    // and an unexpired match; it throws on any mismatch.
    internal fun verifyGrant(compact: String, id: String, decision: String, key: JSONObject, agreement: JSONObject, revision: Long? = null): JSONObject {
        val grant = CloudCrypto.verify(compact, hostKeyJson, "oml-grant+jwt")
        val valid = grant.getInt("version") == 1 && grant.getString("match_id") == matchId &&
            grant.getString("device_id") == id && grant.getString("decision") == decision &&
            CloudCrypto.same(grant.getJSONObject("signing_key"), key) &&
            CloudCrypto.same(grant.getJSONObject("agreement_key"), agreement) &&
            grant.getLong("expires_at_ms") == expiry && estimatedServerTime() < expiry &&
            (revision == null || grant.getLong("decision_revision") == revision)
        check(valid) { "Host grant mismatch" }
        return grant
    }

    private fun openSocket() {
        // No socket while inactive, in the background or without a match.
        if (!active || !foreground || !hasMatch) return
        // Any old socket is cancelled and the epoch bumped, so its listener's later events are
        // ignored.
        socket?.cancel(); network = false; connecting = true; socketEpoch += 1
        val epoch = socketEpoch
        current.remove("connection_id")
        // Clock evidence and the status sequence belong to one connection, so they restart with
        // each socket.
        samples.clear(); probes.clear(); replies.clear(); sequence = 0; lastCapture = 0
        // Events resume after the last known revision; without a known server instance id, a
        // random one is sent.
        val suffix = "/events?after_revision=${current.optLong("revision", 0)}&server_instance_id=${current.optString("server_instance_id", UUID.randomUUID().toString())}"
        socket = checkNotNull(api).client.newWebSocket(checkNotNull(api).request("GET", path + suffix), CloudSocketListener(this, epoch))
        lastMessage = now(); lastHeartbeat = 0
    }

    // Called when the socket drops; clears per-connection state, cancels any calibration and
    // schedules a reconnect.
    fun disconnected() {
        network = false; connecting = false; samples.clear(); probes.clear(); replies.clear()
        current.remove("connection_id")
        finishCalibration(IllegalStateException("Connection changed; original tap cancelled"))
        // Delay is the backoff plus up to 25 % jitter: with `backoff` 1000 the retry comes 1000 to
        // 1250 ms later, and the next drop uses 2000, up to a cap of 15000.
        nextConnect = now() / 1000 + backoff + (Math.random() * backoff * 0.25).toLong()
        backoff = min(backoff * 2, 15000); detail = "Connection lost; reconnecting"
    }

    fun event(event: JSONObject, received: Long) {
        // Events for another match or protocol version throw.
        check(event.getInt("version") == 1 && event.getString("match_id") == matchId)
        lastMessage = received
        when (event.getString("type")) {
            "snapshot" -> { network = true; connecting = false; backoff = 1000; current.put("revision", event.getLong("revision")); acceptSnapshot(event.getJSONObject("payload")) }
            "heartbeat" -> Unit
            "admission_changed" -> {
                // Rejection or revocation blocks; any other admission change resumes and reopens
                // the socket to pick up the new role.
                if (event.getJSONObject("payload").getString("decision") in setOf("rejected", "revoked")) block(event.getJSONObject("payload").getString("decision"))
                else { resume(); openSocket() }
            }
            "resync_required" -> { samples.clear(); probes.clear(); replies.clear(); finishCalibration(IllegalStateException("Connection changed; original tap cancelled")) }
            "clock_probe" -> answerProbe(event.getJSONObject("payload"), received)
            "clock_reply" -> acceptReply(event.getJSONObject("payload"), received)
            "match_ended" -> block("ended")
            else -> error("Unknown Internet event")
        }
    }

    // Merges the snapshot into `current` and acts on it according to this device's role.
    private fun acceptSnapshot(value: JSONObject) {
        val revision = current.optLong("revision")
        for (key in value.keys()) current.put(key, value.get(key))
        // A snapshot without a revision keeps the previous one.
        if (value.has("revision")) current.put("revision", value.getLong("revision")) else current.put("revision", revision)
        val self = current.getJSONObject("self"); val decision = self.getString("decision")
        if (decision in setOf("revoked", "rejected")) return block(decision)
        // A role change reloads admission through `refresh`, which checks the new grant and loads
        // a new snapshot.
        if (decision != role) return refresh()
        if (decision in setOf("camera", "viewer")) verifyGrant(self.getString("grant"), saved.getString("device_id"), decision, crypto.publicKey, crypto.agreementKey, self.getLong("decision_revision"))
        current.optJSONObject("config")?.let { configuration = RecordingConfig(it.getInt("retention_seconds"), it.getInt("review_seconds")) }
        current.optJSONObject("capture")?.let {
            val cameraBoot = saved.optString("camera_boot")
            // A new camera boot or capture generation makes earlier clock samples worthless, so
            // they are dropped.
            if (cameraBoot != it.getString("camera_boot_id") || saved.optString("camera_generation") != it.getString("capture_generation")) samples.clear()
            saved.put("camera_boot", it.getString("camera_boot_id")).put("camera_generation", it.getString("capture_generation"))
        }
        if (role == "camera") {
            // The camera answers probes listed in the snapshot, as they may have been missed on
            // the socket, and handles pending settings and review commands.
            current.optJSONArray("clock_probes")?.let { probes -> for (i in 0 until probes.length()) answerProbe(probes.getJSONObject(i), now()) }
            current.optJSONObject("settings_command")?.let(::settings)
            current.optJSONObject("review_command")?.let(::extract)
            fulfillRecipients()
        }
        if (role == "host") {
            current.optJSONArray("clock_replies")?.let { replies -> for (i in 0 until replies.length()) acceptReply(replies.getJSONObject(i), now()) }
            // The host polls its pending review: downloads once it is available and nothing else
            // is transferring, or marks it failed on a final state.
            pendingReview?.let { request ->
                val state = call("GET", "/reviews/${request.getString("request_id")}")
                if (state.getString("state") == "available" && !busy && !inUse) download(request.getString("request_id"))
                else if (state.getString("state") in setOf("failed", "expired", "cancelled")) {
                    reviewState.put("state", "failed").put("detail", state.optString("error_code", "Review unavailable")); pendingReview = null; persist()
                }
            }
        }
    }

    private fun frame(type: String, payload: JSONObject) {
        // Controls need an open socket and a connection id from the server.
        check(network && connection.isNotEmpty()) { "Reconnect before sending controls" }
        val envelope = JSONObject().put("version", 1).put("event_id", UUID.randomUUID().toString())
            .put("match_id", matchId).put("revision", current.optLong("revision")).put("type", type).put("payload", payload)
        // A false return from `send` means the frame was not queued, which throws.
        check(checkNotNull(socket).send(envelope.toString()))
    }
    // The signature covers the body plus `version` and `match_id`, but the returned object carries
    // only the body and signature, so receivers add those two fields back before comparing.
    private fun signed(typ: String, body: JSONObject): JSONObject {
        val full = JSONObject(body.toString()).put("version", 1).put("match_id", matchId)
        return JSONObject(body.toString()).put("signature", crypto.sign(typ, full))
    }

    private fun tick() {
        if (!active || !hasMatch) return
        // An expired match is blocked before anything else runs.
        if (estimatedServerTime() >= expiry && expiry > 0) return block("expired")
        if (!foreground) return
        if (!network) {
            // While a connection attempt is under 15 s old, it is given more time.
            if (connecting && now() - lastMessage < 15_000_000) return
            // A stalled attempt is abandoned as a disconnect, which also sets the next retry time.
            if (connecting) { socketEpoch += 1; socket?.cancel(); disconnected() }
            // Reconnecting resumes first so that role and expiry are current.
            if (now() / 1000 >= nextConnect) runCatching { resume(); openSocket() }.onFailure(::failed)
            return
        }
        // 45 s without any message counts as a lost connection.
        if (now() - lastMessage > 45_000_000) { socket?.cancel(); disconnected(); return }
        // Heartbeats go out at most every 15 s.
        if (now() - lastHeartbeat > 15_000_000) { frame("heartbeat", JSONObject().put("connection_id", connection)); lastHeartbeat = now() }
        // The camera reports capture status at most every 2 s.
        if (role == "camera" && now() - lastCapture > 2_000_000) reportCapture()
        // A download put off earlier is retried once nothing is busy or playing.
        pendingDownload?.let { if (!busy && !inUse && canReview) download(it) }
        if (role == "camera" && !busy) fulfillRecipients()
    }

    // Asks the recorder for its state and sends a capture status frame on the queue.
    private fun reportCapture() {
        // A changed boot count means the device restarted, so a new camera boot id is saved.
        if (saved.optInt("boot_count", -2) != boot) saved.put("own_boot", UUID.randomUUID().toString()).put("boot_count", boot).also { persist() }
        lastCapture = now()
        val capturedEpoch = socketEpoch
        val capturedConnection = connection
        recordingState?.invoke { status ->
            // The recorder may answer on another thread; the report is built back on the queue.
            enqueue {
                // The answer is dropped if the connection changed or capture rights ended while
                // waiting.
                if (capturedEpoch != socketEpoch || !network || !canCapture) return@enqueue
                val state = if (status.optString("state") == "recording") "recording" else "stopped"
                // Each start or stop begins a new capture generation, and replies tied to the old
                // one are discarded.
                if (state != lastRecording) { captureGeneration = UUID.randomUUID().toString(); replies.clear() }
                lastRecording = state
                // Elapsed time in microseconds, never negative, and zero when stopped.
                val elapsed = if (state == "recording") max(
                    (status.optDouble("elapsedSeconds") * 1_000_000).toLong(), 0
                ) else 0L
                // Buffered time is capped at elapsed time and retention: with 120 s retention, 90
                // s elapsed and 100 s reported, 90_000_000 µs is sent.
                val buffered = if (state == "recording") min(
                    max((status.optDouble("bufferedSeconds") * 1_000_000).toLong(), 0),
                    min(elapsed, configuration.retentionSeconds * 1_000_000L)
                ) else 0L
                val message = JSONObject()
                    .put("capture_generation", captureGeneration)
                    .put("camera_boot_id", saved.optString("own_boot").ifEmpty {
                        UUID.randomUUID().toString().also { saved.put("own_boot", it) }
                    }).put("state", state).put("elapsed_us", elapsed)
                    .put("buffered_us", buffered).put("camera_now_us", now())
                    .put("status_sequence", ++sequence).put("config", config())
                // The connection may have changed while the device callback
                // waited for its response.
                if (connection == capturedConnection) frame("capture_status", message)
            }
        }
    }

    private fun config() = JSONObject().put("retention_seconds", configuration.retentionSeconds).put("review_seconds", configuration.reviewSeconds)

    override fun requestMatchReview(done: (Exception?) -> Unit) {
        // The tap time is taken before queuing, so queue delay does not move it.
        val tap = now()
        launch({ done(it) }) {
            // Only a connected host with no review pending, no transfer and no playback may
            // request a review.
            check(role == "host" && authority && network && !busy && pendingReview == null && !inUse)
            val capture = current.optJSONObject("capture") ?: error("Wait for Camera recording status")
            check(capture.getString("state") == "recording") { "Camera is stopped" }
            retryDownload = null; retryTap = null
            val id = UUID.randomUUID().toString()
            // A new `reviewState` replaces the previous one, starting in the `requesting` state.
            reviewState = JSONObject().put("requestId", id).put("state", "requesting").put("tapUs", tap)
            val epoch = socketEpoch
            // Calibration may reuse recent samples or probe anew; the request is built in its
            // callback.
            calibrate { error ->
                if (error != null) {
                    reviewState.put("state", "failed").put("detail", error.message); done(error)
                    return@calibrate
                }
                runCatching {
                    // The socket must be the same one the request started on.
                    check(epoch == socketEpoch && role == "host" && network)
                    // The sample with the smallest uncertainty sets the offset, and at least four
                    // samples must exist.
                    val best = samples.values.toList().also { clock -> check(clock.size >= 4) }.minBy(::uncertainty)
                    val offset = offset(best)
                    val camera = checkNotNull(current.optJSONArray("roster")).let { roster ->
                        (0 until roster.length()).map { roster.getJSONObject(it) }.first { it.getString("decision") == "camera" }
                    }
                    val review = JSONObject()
                        .put("request_id", id).put("camera_id", camera.getString("device_id"))
                        .put("capture_generation", capture.getString("capture_generation"))
                        .put("camera_boot_id", capture.getString("camera_boot_id"))
                        .put("host_connection_id", connection)
                        .put("camera_connection_id", best.getString("camera_connection_id"))
                        .put("host_tap_us", tap).put("camera_tap_us", tap + offset)
                        .put("review_seconds", configuration.reviewSeconds)
                        .put("offset_us", offset).put("uncertainty_us", uncertainty(best))
                        .put("samples", JSONArray(samples.values.toList()))
                    val signed = signed("oml-review+jwt", review)
                    // The request id doubles as the idempotency key; the signed request is
                    // persisted so the host can poll for the clip after a restart.
                    call("POST", "/reviews", signed, id); pendingReview = signed; persist()
                    reviewState.put("peerTapUs", tap + offset); done(null)
                }.onFailure { reviewState.put("state", "failed").put("detail", it.message); done(it as? Exception ?: Exception(it)) }
            }
        }
    }

    // Collects clock samples between host and camera and reports through `done` once, with an
    // error if too few were collected.
    private fun calibrate(done: (Exception?) -> Unit) {
        check(role == "host" && authority && network) { "Only the connected Host can calibrate" }
        // Samples are reused when there are at least four, under 29 s old, from the same socket.
        if (samples.size >= 4 && now() - measurementStarted < 29_000_000 && measurementEpoch == socketEpoch) return done(null)
        check(measurement == null) { "Clock calibration is active" }
        measurement = done; measurementEpoch = socketEpoch; measurementStarted = now()
        samples.clear(); probes.clear(); observedClock.clear()
        val cameraConnection = current.optString("camera_connection_id")
        // Without a current camera connection there is nothing to probe.
        if (cameraConnection.isEmpty()) { measurement = null; return done(IllegalStateException("Wait for a fresh Camera connection")) }
        calibrateProbe(cameraConnection, 0)
        // After 5 s, calibration ends with success if at least four samples arrived, otherwise
        // with `clock_unavailable`.
        queue.schedule({ if (measurement != null) finishCalibration(if (samples.size >= 4) null else IllegalStateException("clock_unavailable")) }, 5, TimeUnit.SECONDS)
    }

    // Sends probe `index` and schedules the next one 120 ms later, for eight probes numbered 0 to
    // 7.
    private fun calibrateProbe(cameraConnection: String, index: Int) {
        if (measurement == null) return
        runCatching {
            check(measurementEpoch == socketEpoch && network)
            val probe = JSONObject().put("probe_id", UUID.randomUUID().toString()).put("host_connection_id", connection)
                .put("camera_connection_id", cameraConnection)
                .put("capture_generation", current.getJSONObject("capture").getString("capture_generation"))
                .put("host_t1_us", now())
            val message = signed("oml-clock-probe+jwt", probe)
            probes[message.getString("probe_id")] = message; frame("clock_probe", message)
            if (index < 7) queue.schedule({ calibrateProbe(cameraConnection, index + 1) }, 120, TimeUnit.MILLISECONDS)
        }.onFailure { finishCalibration(it as? Exception ?: Exception(it)) }
    }

    // Clears `measurement` before calling it, so the callback runs at most once and may start
    // another calibration.
    private fun finishCalibration(error: Exception?) { measurement?.also { measurement = null; it(error) } }

    private fun answerProbe(body: JSONObject, received: Long) {
        // Replies only while allowed to capture, and only once per probe.
        if (!canCapture || replies.containsKey(body.getString("probe_id"))) return
        // Verify the host's signature over the exact probe fields.
        val original = JSONObject(body.toString()); original.remove("signature")
        // The signature must verify under the host key and cover the probe's own fields plus
        // `version` and `match_id`.
        val verified = CloudCrypto.verify(body.getString("signature"), hostKeyJson, "oml-clock-probe+jwt")
        val expected = JSONObject(original.toString()).put("version", 1).put("match_id", matchId)
        check(CloudCrypto.same(verified, expected))
        // The probe must target this camera connection and the current capture generation.
        check(body.getString("camera_connection_id") == connection && body.getString("capture_generation") == captureGeneration)
        // `camera_t2_us` is the receive time and `camera_t3_us` the reply time.
        val reply = original.put("camera_t2_us", received).put("camera_t3_us", now())
        val signed = signed("oml-clock-reply+jwt", reply)
        replies[body.getString("probe_id")] = signed
        // Only the eight newest replies are kept.
        while (replies.size > 8) replies.remove(replies.keys.first())
        frame("clock_reply", signed)
    }

    private fun acceptReply(body: JSONObject, received: Long) {
        // Only the host, during calibration, handles each reply once; replies to unknown probes
        // are ignored.
        if (role != "host" || measurement == null || samples.containsKey(body.getString("probe_id"))) return
        val probe = probes[body.getString("probe_id")] ?: return
        val roster = current.getJSONArray("roster"); val camera = (0 until roster.length()).map { roster.getJSONObject(it) }.first { it.getString("decision") == "camera" }
        // The camera's current grant must be valid before its key is trusted for the reply
        // signature.
        verifyGrant(camera.getString("grant"), camera.getString("device_id"), "camera", camera.getJSONObject("signing_key"), camera.getJSONObject("agreement_key"), camera.getLong("decision_revision"))
        val original = JSONObject(body.toString()); original.remove("signature")
        val verified = CloudCrypto.verify(body.getString("signature"), camera.getJSONObject("signing_key"), "oml-clock-reply+jwt")
        val expected = JSONObject(original.toString()).put("version", 1).put("match_id", matchId)
        check(CloudCrypto.same(verified, expected))
        // The reply must echo the probe's identifying fields and send time unchanged.
        sameFields(body, probe, listOf("probe_id", "host_connection_id", "camera_connection_id", "capture_generation", "host_t1_us"))
        // `host_t4_us` is when the reply reached the host; both signatures are kept as evidence
        // for the camera.
        val sample = original.put("host_t4_us", received).put("host_signature", probe.getString("signature"))
            .put("camera_signature", body.getString("signature"))
        val measured = uncertainty(sample)
        if (observedClock.size < 32) observedClock += measured
        // Only samples with uncertainty between 0 and 100000 µs count toward calibration.
        if (measured in 0..100_000) samples[body.getString("probe_id")] = sample
        // Ends early once all eight probes have usable samples.
        if (probes.size == 8 && samples.size == 8) finishCalibration(null)
    }
    private fun sameFields(a: JSONObject, b: JSONObject, keys: List<String>) = check(
        keys.all {
            val lhs = a.get(it); val rhs = b.get(it)
            // Numbers are compared as longs, so the same value parsed as an `Integer` and as a
            // `Long` is equal.
            if (lhs is Number && rhs is Number) lhs.toLong() == rhs.toLong()
            else lhs == rhs
        }
    ) { "Signed clock field mismatch" }
    // Half the round trip minus the camera's hold time, rounded up: with t1 0, t2 5000, t3 5200
    // and t4 10200, the value is 10000 and the result is 5000; a negative hold or value throws.
    private fun uncertainty(p: JSONObject): Long { val value = p.getLong("host_t4_us")-p.getLong("host_t1_us")-(p.getLong("camera_t3_us")-p.getLong("camera_t2_us")); check(p.getLong("camera_t3_us")>=p.getLong("camera_t2_us") && value>=0); return (1 + value) / 2 }
    // Camera clock minus host clock, as ((t2 − t1) + (t3 − t4)) / 2 with halves rounded away from
    // zero: a sum of 7 gives 4, and -7 gives -4.
    private fun offset(p: JSONObject): Long { val value = p.getLong("camera_t2_us")-p.getLong("host_t1_us")+(p.getLong("camera_t3_us")-p.getLong("host_t4_us")); return if (value>=0) (1+value)/2 else -((-value+1)/2) }

    // The camera checks a signed review command, acknowledges it, extracts the clip and uploads it
    // on `mediaWorker`.
    private fun extract(request: JSONObject) {
        val id = request.getString("request_id")
        // Ignored without capture rights, while busy, or when already handled.
        if (!canCapture || busy || id in handled) return
        // The command must name this camera, its current connection and the current capture
        // generation.
        check(request.getString("camera_id") == saved.getString("device_id") && request.getString("camera_connection_id") == connection && request.getString("capture_generation") == captureGeneration)
        val payload = JSONObject(request.toString()); payload.remove("signature")
        val verified = CloudCrypto.verify(request.getString("signature"), hostKeyJson, "oml-review+jwt")
        val expected = JSONObject(payload.toString()).put("version", 1).put("match_id", matchId)
        check(CloudCrypto.same(verified, expected))
        // The review length must match the camera's own config.
        check(request.getInt("review_seconds") == configuration.reviewSeconds)
        val array = request.getJSONArray("samples")
        // The command must carry four to eight samples.
        check(array.length() in 4..8)
        val unique = mutableSetOf<String>()
        val accepted = (0 until array.length()).map { array.getJSONObject(it) }
        for (sample in accepted) {
            check(unique.add(sample.getString("probe_id")))
            // Each sample must match a reply this camera signed itself, field for field and
            // signature for signature.
            val reply = replies[sample.getString("probe_id")] ?: error("Clock evidence lost; no extraction")
            sameFields(sample, reply, listOf("probe_id", "host_connection_id", "camera_connection_id", "capture_generation", "host_t1_us", "camera_t2_us", "camera_t3_us"))
            check(sample.getString("camera_signature") == reply.getString("signature"))
            // Each probe's midpoint, (t1 + t4) / 2, must lie within 30 s of the host tap.
            check(abs(request.getLong("host_tap_us") - (sample.getLong("host_t1_us") + sample.getLong("host_t4_us")) / 2) <= 30_000_000)
        }
        val best = accepted.minBy(::uncertainty)
        // The camera recomputes offset and uncertainty from the same samples and must get the same
        // values, and its tap time must be no more than 100 ms ahead of now nor more than 30 s
        // behind.
        check(request.getLong("offset_us") == offset(best) &&
            request.getLong("uncertainty_us") == uncertainty(best) && uncertainty(best) <= 100_000 &&
            request.getLong("camera_tap_us") == request.getLong("host_tap_us") + offset(best) &&
            now() - request.getLong("camera_tap_us") in -100_000..30_000_000)
        // handled is capped at 256 entries in one match; once full, further reviews fail this
        // check.
        check(handled.size < 256)
        // Marked handled and persisted before extraction, so the same command is not run twice
        // even after a restart.
        handled += id; persist(); busy = true
        val generation = ioGeneration
        val capturedConnection = connection
        // The upload reads copies of the saved state, path and settings taken here on the queue.
        val match = JSONObject(saved.toString()); val matchPath = path; val config = configuration
        val ack = JSONObject().put("review_id", id).put("capture_generation", captureGeneration).put("state", "extracting").put("error_code", JSONObject.NULL)
        val signed = signed("oml-review-ack+jwt", ack)
        // A failed acknowledgement releases `busy` before the error goes up.
        try {
            call("POST", "/reviews/$id/ack", signed, id)
        } catch (error: Exception) {
            busy = false
            throw error
        }
        // Asks the recorder to cut the clip at the camera's tap time; on failure the review is
        // acknowledged as failed.
        checkNotNull(onReview)(request.getLong("camera_tap_us")) reviewDone@{ error ->
            if (error != null) {
                enqueue { extractionFailed(id) }
                return@reviewDone
            }
            checkNotNull(exportReview).invoke { copiedFile, copiedDescriptor, copyError ->
                if (copiedFile == null || copiedDescriptor == null || copyError != null) enqueue { extractionFailed(id) }
                else if (!mediaWorker.isShutdown) mediaWorker.execute {
                    try {
                        // The upload stops if the session ended, capture rights lapsed or the
                        // connection changed after the copy.
                        check(generation == ioGeneration && canCapture && capturedConnection == connection)
                        val copy = CloudMedia.upload(checkNotNull(api), crypto, matchPath, request, copiedFile, copiedDescriptor, match, config, directory)
                        enqueue {
                            if (generation == ioGeneration) {
                                retained[id] = copy
                                // Keeps at most three exports, deleting the oldest beyond that.
                                while (retained.size > 3) retained.remove(retained.keys.first())?.delete()
                                persist(); fulfillRecipients()
                            } else copy.delete()
                        }
                    } catch (error: Exception) {
                        enqueue { detail = "Clip upload failed; original tap retained" }
                    } finally {
                        // The temporary copy is always deleted, and `busy` is cleared on the
                        // queue.
                        copiedFile.delete(); enqueue { busy = false }
                    }
                }
            }
        }
    }

    // Releases `busy`, tells the UI, and best-effort acknowledges the review as failed with
    // `footage_unavailable`.
    private fun extractionFailed(id: String) {
        busy = false; onReviewCancelled?.invoke()
        runCatching { call("POST", "/reviews/$id/ack", signed("oml-review-ack+jwt", JSONObject().put("review_id", id).put("capture_generation", captureGeneration).put("state", "failed").put("error_code", "footage_unavailable"))) }
    }

    private fun fulfillRecipients() {
        if (!canCapture || !network || busy) return
        // Exports past their wall-clock expiry are deleted first.
        val expired = retained.filterValues { System.currentTimeMillis() >= it.expiry }.keys.toList()
        for (id in expired) retained.remove(id)?.delete()
        if (expired.isNotEmpty()) persist()
        for (export in retained.values) {
            // Each export's envelopes are handled separately, so one failure does not stop the
            // rest.
            runCatching { CloudMedia.envelopes(checkNotNull(api), crypto, path, export, current, saved, CloudSessionPersistAction(this)) }
        }
    }

    // Fetches a review clip on `mediaWorker`, then rotates it into `completed` on the queue.
    private fun download(id: String) {
        check(canReview && network && !busy && !inUse)
        busy = true
        val generation = ioGeneration
        // The expected tap comes from the pending request with this id, otherwise from the saved
        // retry tap for this id, otherwise none is checked.
        val tap = pendingReview?.takeIf { it.optString("request_id") == id }?.optLong("host_tap_us")
            ?: retryTap.takeIf { retryDownload == id }
        // The key-wait timer restarts only for a new review id.
        if (pendingDownload != id) { pendingDownload = id; keyWaitStarted = now() }
        retryDownload = id; retryTap = tap
        reviewState.put("requestId", id).put("state", "transferring")
        transfer = JSONObject().put("state", "receiving").put("bytes", 0).put("totalBytes", 0).put("checksumVerified", false)
        if (mediaWorker.isShutdown) return
        // The media thread reads a copy of the saved state and path, taken here on the queue.
        val match = JSONObject(saved.toString()); val matchPath = path
        mediaWorker.execute {
            try {
                // The predicate lets the download stop once review rights end or the session moves
                // on.
                val result = CloudMedia.download(checkNotNull(api), crypto, matchPath, id, directory, match, expiry, validateReceivedReview ?: error("Native decoder unavailable"))
                { canReview && generation == ioGeneration }
                // A clip cut at a different host tap than requested is deleted and rejected.
                if (tap != null) check(result.second.getLong("requestedHostUs") == tap) { result.first.delete(); error("Original tap mismatch") }
                enqueue {
                    if (generation != ioGeneration || !canReview) { result.first.delete(); return@enqueue }
                    // The new clip becomes `completed`, the old one `previous`, and the clip two
                    // back is deleted.
                    previous?.first?.delete(); previous = completed; completed = result; pendingReview = null; persist(); pendingDownload = null
                    reviewState.put("state", "ready"); transfer.put("state", "ready").put("checksumVerified", true)
                }
            } catch (error: Exception) {
                enqueue {
                    if (generation != ioGeneration) return@enqueue
                    // A key not yet published is retried while under 10 s have passed, because
                    // `pendingDownload` stays set for `tick`.
                    if (error is CloudFailure && error.code == "key_unavailable" && now() - keyWaitStarted < 10_000_000) {
                        reviewState.put("state", "requesting")
                    } else {
                        pendingReview = null; persist(); pendingDownload = null
                        reviewState.put("state", "failed").put("detail", error.message ?: "Clip verification failed")
                        transfer.put("state", "failed")
                    }
                }
            } finally {
                enqueue { busy = false }
            }
        }
    }

    // Applies a settings change from the host once, never while recording, and acknowledges it.
    private fun settings(value: JSONObject) {
        val id = value.getString("change_id")
        if (handled.contains("settings:$id") || lastRecording == "recording") return
        val cfg = value.getJSONObject("config")
        val next = RecordingConfig(cfg.getInt("retention_seconds"), cfg.getInt("review_seconds"))
        val capturedConnection = connection
        // Marked handled before applying, so a failed apply is not retried.
        handled += "settings:$id"; persist()
        applySettings?.invoke(next) { error ->
            enqueue {
                // Nothing is acknowledged if applying failed or the connection or capture rights
                // changed meanwhile.
                if (error != null || capturedConnection != connection || !canCapture) return@enqueue
                call("POST", "/settings/$id/ack", signed("oml-settings-ack+jwt",
                    JSONObject().put("change_id", id).put("camera_connection_id", capturedConnection).put("config", cfg)))
                // The local config changes only after the server accepted the acknowledgement.
                configuration = next
            }
        }
    }
    // Runs `action` with a fresh revision, retrying up to three times on `revision_conflict`; any
    // other error, or a third conflict, is thrown.
    private fun withRevision(action: (Long) -> Unit) {
        repeat(3) { attempt ->
            refresh()
            try { return action(current.getLong("revision")) }
            catch (error: CloudFailure) { if (error.code != "revision_conflict" || attempt == 2) throw error }
        }
    }
    fun updateSettings(config: RecordingConfig, done: (Exception?) -> Unit) = post(done) {
        check(role == "host" && canReview && network)
        // Sends the new recording config against the current match revision.
        withRevision { revision -> call("PATCH", "/settings", JSONObject().put("expected_revision", revision).put("config", JSONObject().put("retention_seconds", config.retentionSeconds).put("review_seconds", config.reviewSeconds))) }
    }

    // Creates an invite and signs it with the host key, which `validateQR` later checks on the
    // scanning device.
    fun qr(done: (JSONObject?, Exception?) -> Unit) = launch({ done(null, it) }) {
        check(role == "host" && authority)
        val result = call("POST", "/invites", JSONObject().put("invite_id", UUID.randomUUID().toString()))
        // `request_id` is removed so that the signed payload is the one that goes into the QR.
        result.remove("request_id")
        done(result.put("signature", crypto.sign("oml-qr+jwt", JSONObject(result.toString()))), null)
    }

    override fun decide(device: String, decision: String, done: (Exception?) -> Unit) = post(done) {
        check(role == "host" && network)
        withRevision { revision ->
            val roster = current.getJSONArray("roster")
            val selected = (0 until roster.length()).map { roster.getJSONObject(it) }.first { it.getString("device_id") == device }
            // Only approval as camera or viewer, rejection or revocation are allowed.
            check(decision in setOf("camera", "viewer", "rejected", "revoked")) { "Device must request Camera or Viewer first" }
            // Approval must be for the role the device requested.
            check(decision !in setOf("camera", "viewer") || decision == selected.optString("requested_role")) { "Approve only the requested role" }
            val grant = JSONObject().put("version", 1).put("match_id", matchId).put("device_id", device)
                .put("signing_key", selected.getJSONObject("signing_key")).put("agreement_key", selected.getJSONObject("agreement_key"))
                .put("decision", decision).put("decision_revision", revision + 1).put("expires_at_ms", expiry)
            call("POST", "/devices/$device/decision", JSONObject().put("expected_revision", revision)
                .put("grant", crypto.sign("oml-grant+jwt", grant)))
        }
    }

    // Builds the UI status on the queue so it sees consistent state.
    override fun status(done: (JSONObject) -> Unit) = enqueue {
        val state = when {
            // A blocking reason stored in `role` takes precedence over other states.
            role in setOf("revoked", "rejected", "ended", "expired") -> role
            !active -> "stopped"
            network -> if (authority) "connected" else "pending"
            else -> "failed"
        }
        done(JSONObject().put("transport", "internet").put("origin", api?.origin ?: saved.optString("origin"))
            .put("activeMatch", hasMatch).put("restoredSession", restoredSession)
            .put("networkConnected", network).put("state", state).put("detail", detail)
            .put("role", if (saved.optBoolean("host_owner")) "host" else role)
            .put("clock", JSONObject().put("samples", samples.size).put("observedSamples", observedClock.size)
                .put("sentProbes", probes.size).put("cameraReplies", replies.size)
                .put("snapshotReplies", current.optJSONArray("clock_replies")?.length() ?: 0)
                .put("offsetUs", samples.values.minByOrNull(::uncertainty)?.let(::offset) ?: 0L)
                .put("measuredAtUs", measurementStarted)
                .put("uncertaintyUs", observedClock.minOrNull() ?: 0L))
            .put("assignedRole", role)
            .put("authenticated", authority && estimatedServerTime() < expiry)
            .put("addresses", JSONArray()).put("pingsReceived", 0).put("repliesReceived", 0)
            .put("review", reviewState).put("transfer", transfer)
            .put("hasPlayableReview", canReview && (completed != null || previous != null))
            .put("canRetryDownload", canReview && retryDownload != null && !busy)
            .put("cameraLabel", current.opt("camera_label") ?: JSONObject.NULL)
            .put("latestReplayAvailable", canReview && current.optString("latest_review_id").let { it.isNotEmpty() && it != "null" })
            .apply {
                // Fields are added only when the snapshot carries them.
                current.optJSONObject("settings_change")?.let {
                    put("settingsState", it.getString("state"))
                }
                current.optJSONObject("capture")?.let {
                    put("peerRecording", JSONObject().put("state", it.getString("state"))
                        .put("elapsedSeconds", it.getLong("elapsed_us") / 1_000_000.0)
                        .put("bufferedSeconds", it.getLong("buffered_us") / 1_000_000.0)
                        .put("retentionSeconds", configuration.retentionSeconds)
                        .put("reviewSeconds", configuration.reviewSeconds))
                }
                current.optJSONArray("roster")?.let { roster ->
                    put(
                        "devices",
                        JSONArray(
                            (0 until roster.length()).map { index ->
                                val row = roster.getJSONObject(index)
                                JSONObject().put("id", row.getString("device_id"))
                                    .put("label", row.getString("label"))
                                    .put("requestedRole", row.opt("requested_role") ?: JSONObject.NULL)
                                    .put("role", row.getString("decision"))
                                    .put("connected", row.getBoolean("connected"))
                            }
                        )
                    )
                }
            })
    }

    // 403 and 410 end access, `access_blocked` as revoked and anything else as ended; other
    // failures count as a disconnect.
    fun failed(error: Throwable) {
        if (error is CloudFailure && (error.status == 403 || error.status == 410)) {
            block(if (error.code == "access_blocked") "revoked" else "ended")
        } else {
            detail = error.message?.take(120) ?: "Internet connection unavailable"
            disconnected()
            // A 429 response replaces the backoff with the server's delay: `retryAfterSeconds` of
            // 30 sets the next attempt 30000 ms on.
            if (error is CloudFailure && error.status == 429) nextConnect = now() / 1000 + error.retryAfterSeconds * 1000L
        }
    }

    // Ends access: clears rights, stores the reason in `role`, cancels the socket, calibration and
    // media work, and notifies the UI.
    fun block(reason: String) {
        detail = when (reason) { "revoked" -> "Match access revoked"; "rejected" -> "Host rejected this device"; "expired" -> "Match expired"; else -> "Match ended" }
        authority = false
        role = reason
        network = false
        connecting = false
        active = false
        finishCalibration(IllegalStateException("Match access ended"))
        socketEpoch += 1
        socket?.cancel(); ioGeneration += 1
        onRevoked?.invoke(); onReviewCancelled?.invoke(); onEndMatch?.invoke { }
        reviewState.put("state", "failed").put("detail", "Match access ended")
        // Files are kept while a clip is playing; `releaseMedia` removes them later.
        if (!inUse) cleanupFiles()
    }

    // Going to the background closes the socket and drops clock state; returning to the foreground
    // makes `tick` reconnect at once.
    fun foreground(value: Boolean) = enqueue {
        foreground = value
        if (!value) { socketEpoch += 1; socket?.cancel(); network = false; connecting = false; samples.clear(); replies.clear(); probes.clear() }
        else if (active) nextConnect = 0
    }

    override fun fetchPublished(done: (Exception?) -> Unit) = launch({ done(it) }) {
        check(canReview && network)
        refresh()
        // The host retries its last download; a viewer fetches the latest published review.
        val review = if (role == "host") retryDownload ?: error("No download to retry")
        else current.optString("latest_review_id").takeIf { it.isNotEmpty() && it != "null" } ?: error("No verified clip available")
        download(review); done(null)
    }

    override fun acquireReview(done: (File?, JSONObject?) -> Unit) = enqueue {
        // Hands out the newest clip unless one is already in use or a transfer is running; the
        // caller must call `releaseMedia` afterwards.
        val selected = if (canReview && !inUse && !busy) completed ?: previous else null
        if (selected != null) inUse = true
        done(selected?.first, selected?.second)
    }

    override fun reviewPlaybackStarted() = Unit

    override fun releaseMedia() = enqueue {
        inUse = false
        // Files are deleted once playback ends if access has already ended.
        if (!authority) cleanupFiles()
    }

    override fun cleanupTransfer(done: (Exception?) -> Unit) = post(done) {
        check(!inUse && !busy)
        cleanupFiles()
    }

    // Deletes all downloaded and exported clip files and saves the emptied export list while a
    // match exists.
    private fun cleanupFiles() {
        completed?.first?.delete(); previous?.first?.delete(); completed = null; previous = null
        retained.values.forEach(CloudMedia.Exported::delete)
        retained.clear()
        if (hasMatch) persist()
    }

    fun end(done: (Exception?) -> Unit) = launch({ done(it) }) {
        // Ending an already ended or expired match succeeds without a call.
        if (role in setOf("ended", "expired")) return@launch done(null)
        check(role == "host" && network) { "Reconnect as Host before ending the match" }
        withRevision { revision -> call("POST", "/end", JSONObject().put("expected_revision", revision)) }
        block("ended"); done(null)
    }

    // Reports `false` whatever the outcome of ending.
    override fun endPeerMatch(done: (Boolean) -> Unit) = end { done(false) }

    override fun requestMatchStatus(done: (Boolean) -> Unit) = launch({ done(false) }) {
        // Refreshes only while connected, and reports whether the connection is up.
        if (network) refresh(); done(network)
    }

    // Runs a calibration for diagnostics and ignores its result.
    override fun measureClock() = post { calibrate { } }

    override fun requestReview(delayMs: Int, tapUs: Double?, done: (Exception?) -> Unit) {
        // Only an immediate review is supported; a nonzero delay is refused.
        if (delayMs != 0) done(IllegalArgumentException("Internet reviews keep the original tap")) else requestMatchReview(done)
    }

    // The Local-mode operations below are refused or answered empty in Internet mode.
    override fun startMatch(secret: String, port: Int, done: (Exception?) -> Unit) = done(IllegalStateException("Select an HTTPS server"))
    override fun joinMatch(address: String, secret: String, port: Int, hostKey: String) = error("Scan the Internet QR in Internet mode")
    override fun sendSample(file: File, slow: Boolean, done: (Exception?) -> Unit) = done(IllegalStateException("Synthetic transfer diagnostics use Local mode"))
    override fun acquireSample(done: (File?) -> Unit) = done(null)
    override fun ping(status: Boolean, done: (Boolean) -> Unit) = requestMatchStatus(done)

    override fun stop(reason: String, done: () -> Unit) = enqueue {
        // Participants tell the server best-effort that they are leaving.
        if (hasMatch && network && role != "host") runCatching { call("POST", "/leave", JSONObject().put("device_id", saved.getString("device_id"))) }
        active = false; authority = false
        socketEpoch += 1
        socket?.cancel(); network = false; ioGeneration += 1
        onRevoked?.invoke()
        // Files still playing or being transferred are not deleted here.
        if (!inUse && !busy) cleanupFiles()
        // Removes the saved match, its pending review, download and handled ids, and the stored
        // keys.
        saved = JSONObject(); crypto.forget(); pendingReview = null; pendingDownload = null; handled.clear()
        role = "none"; done()
    }

    override fun destroy() = enqueue {
        // Invalidates pending work, interrupts the media thread and stops the queue; tasks queued
        // later are discarded.
        active = false; authority = false; ioGeneration += 1; socketEpoch += 1; socket?.cancel(); mediaWorker.shutdownNow(); queue.shutdown()
    }

    companion object {
        /**
         * Checks a QR's kind, version and origin, its signature under the host key it carries, its
         * expiry, and the id formats; it throws on the first failure.
         */
        fun validateQR(qr: JSONObject, origin: String) {
            check(qr.optString("kind") == "one-more-look-cloud" && qr.optInt("version") == 1 &&
                qr.getString("origin") == origin) { "Configure this HTTPS server before scanning its QR" }
            val payload = JSONObject(qr.toString()); payload.remove("signature")
            // The signature must cover exactly the QR's other fields.
            check(CloudCrypto.same(CloudCrypto.verify(qr.getString("signature"), qr.getJSONObject("host_signing_key"), "oml-qr+jwt"), payload)) { "QR signature mismatch" }
            check(qr.getLong("expires_at_ms") > System.currentTimeMillis()) { "QR expired" }
            // Each id must be a UUID in canonical form, so a changed case or layout is rejected.
            listOf("match_id", "invite_id", "host_id").forEach { check(UUID.fromString(qr.getString(it)).toString() == qr.getString(it)) }
        }
    }
}
