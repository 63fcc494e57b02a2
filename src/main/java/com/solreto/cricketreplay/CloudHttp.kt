/*
 * Sends JSON requests to one fixed HTTPS origin, signing each with a DPoP-style proof from crypto.
 * request adds the token, the proof and an idempotency key; execute reads a size-capped reply,
 * throws CloudFailure on a non-2xx status and stores any DPoP-Nonce. bootstrap obtains the token:
 * it fetches a challenge, proves the first request with that challenge's nonce and keeps any
 * returned access_token. token and nonce are volatile state that every later proof reads.
 */
package com.solreto.cricketreplay

import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Redirects are not followed, so a 3xx reply reaches execute as a failure; callTimeout caps a
 * whole call at 120 seconds.
 */
class CloudHttp(val crypto: CloudCrypto, val origin: String, val client: OkHttpClient = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).callTimeout(120, TimeUnit.SECONDS).build(), testing: Boolean = false) {
	@Volatile var token: String = ""
	@Volatile var nonce: String = ""
	init {
		URI(origin).also {
			// Only https is accepted, except plain http to loopback when testing in a debug build.
			require(it.scheme == "https" || (testing && BuildConfig.DEBUG && it.scheme == "http" && it.host in listOf("127.0.0.1", "localhost"))) { "Use a trusted HTTPS server" }
			// The origin must be scheme and host alone; even a trailing "/" fails, since rawPath
			// is then not empty.
			require(it.host != null && it.rawUserInfo == null && it.rawQuery == null && it.rawFragment == null && it.rawPath.isNullOrEmpty()) { "Enter only the HTTPS server origin" }
		}
	}
	/**
	 * htu drops any query, so "/v1/x?a=1" is signed as origin + "/v1/x"; without a challenge the
	 * stored nonce is used and ath holds the base64 SHA-256 of the token.
	 */
	fun proof(method: String, path: String, challenge: String? = null): String = crypto.sign("dpop+jwt", JSONObject().put("jti", UUID.randomUUID().toString()).put("htm", method).put("htu", origin + path.substringBefore('?')).put("iat", System.currentTimeMillis() / 1000).put("nonce", challenge ?: nonce).also { if (challenge == null) it.put("ath", CloudCrypto.b64(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()))) }, true)
	fun request(method: String, path: String, body: RequestBody? = null, key: String = UUID.randomUUID().toString()): Request { require(path.startsWith("/v1/") && ".." !in path); return Request.Builder().url(origin + path).method(method, body).header("Authorization", "DPoP $token").header("DPoP", proof(method, path)).header("Idempotency-Key", key).build() }
	fun json(method: String, path: String, body: JSONObject? = null, key: String = UUID.randomUUID().toString()): JSONObject = execute(request(method, path, body?.toString()?.toRequestBody("application/json".toMediaType()), key))
	fun execute(request: Request): JSONObject = client.newCall(request).execute().use { r ->
		val obj = readControl(r)
		// Retry-After is clamped: "0" gives 1, "900" gives 300, and a missing or non-numeric value
		// gives 60.
		if (!r.isSuccessful) throw CloudFailure(r.code, obj.optJSONObject("error")?.optString("code") ?: "unavailable", r.header("Retry-After")?.toIntOrNull()?.coerceIn(1, 300) ?: 60)
		r.header("DPoP-Nonce")?.let { nonce = it }
		obj
	}
	// Requests a challenge bound to the hash of the request, then sends the request with a proof over the challenge nonce.
	fun bootstrap(kind: String, path: String, body: JSONObject): JSONObject {
		// The hash covers the body before challenge_id is added on the next step, and that put
		// also changes the caller's object.
		val hash = CloudCrypto.sha(CloudCrypto.canonical(JSONObject().put("method", "POST").put("path", path).put("body", body)))
		val challenge = execute(Request.Builder().url(origin + "/v1/challenges").post(JSONObject().put("purpose", kind).put("signing_key", crypto.publicKey).put("request_sha256", hash).toString().toRequestBody("application/json".toMediaType())).header("Idempotency-Key", UUID.randomUUID().toString()).build())
		body.put("challenge_id", challenge.getString("challenge_id"))
		val r = execute(Request.Builder().url(origin + path).post(body.toString().toRequestBody("application/json".toMediaType())).header("Idempotency-Key", UUID.randomUUID().toString()).header("DPoP", proof("POST", path, challenge.getString("nonce"))).build())
		r.optString("access_token").takeIf { it.isNotEmpty() }?.let { token = it }
		return r
	}
	companion object {
		fun readControl(response: Response): JSONObject {
			val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); val input = checkNotNull(response.body).byteStream()
			// A body of exactly 65536 bytes is accepted; one more byte throws before it is
			// written.
			while (true) { val read = input.read(buffer); if (read < 0) break; if (output.size() + read > 65536) throw IllegalStateException("Oversized server message"); output.write(buffer, 0, read) }
			return CloudJson.objectValue(output.toString("UTF-8"))
		}
	}
}
