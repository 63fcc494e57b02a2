/*
 * Checks CloudHttp against a local MockWebServer. It covers which origins and request paths
 * CloudHttp accepts, the DPoP proof header it builds for each request, and how an error reply
 * becomes a CloudFailure. It also checks when the server's nonce is adopted, the size limit on a
 * JSON reply and the two-step bootstrap. Every test signs with one CloudCrypto key and verifies
 * proofs with its public key. The client points at a plain-HTTP origin, which CloudHttp refuses
 * unless it is built with testing = true.
 */
package com.solreto.cricketreplay

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudHttpTest {
    private val crypto = CloudCrypto(RuntimeEnvironment.getApplication())
    /**
     * The server starts as the field is set, so its port is known for origin; JUnit makes a new
     * instance for each test, so each test gets its own server, shut down in close.
     */
    private val server = MockWebServer().apply { start() }
    private val origin = "http://127.0.0.1:${server.port}"
    private val http = CloudHttp(crypto, origin, testing = true)

    @After
    fun close() = server.shutdown()

    /**
     * Verifies a DPoP header with this client's public key and type dpop+jwt and returns the
     * claims the assertions read.
     */
    private fun proof(header: String) = CloudCrypto.verify(header, crypto.publicKey, "dpop+jwt")

    @Test
    fun originAndPathRules() {
        assertThrows(IllegalArgumentException::class.java) { CloudHttp(crypto, origin) }
        // An origin carrying a path, a query, user info or a fragment is refused; the origin is
        // passed as the assertion message so a failure names it.
        listOf("https://a.example/v1", "https://a.example?x=1", "https://u@a.example", "https://a.example#f").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { CloudHttp(crypto, it) }
        }
        // Paths must stay under /v1/, and a dot-dot segment is refused even after a /v1/ prefix.
        assertThrows(IllegalArgumentException::class.java) { http.request("GET", "/v2/matches") }
        assertThrows(IllegalArgumentException::class.java) { http.request("GET", "/v1/matches/../admin") }
    }

    @Test
    fun proofCarriesMethodTargetNonceAndTokenHash() {
        http.token = "token-1"; http.nonce = "nonce-1"
        val proof = proof(http.request("GET", "/v1/matches/m/events?after_revision=3").header("DPoP")!!)
        assertEquals("GET", proof.getString("htm"))
        // htu is the origin plus the path with the query dropped, so after_revision=3 does not
        // appear in it.
        assertEquals("$origin/v1/matches/m/events", proof.getString("htu"))
        assertEquals("nonce-1", proof.getString("nonce"))
        assertEquals(CloudCrypto.b64(MessageDigest.getInstance("SHA-256").digest("token-1".toByteArray())), proof.getString("ath"))
    }

    @Test
    fun answersNonceErrorsAndRetryAfter() {
        fun failure(retryAfter: String?) = MockResponse().setResponseCode(429).setHeader("DPoP-Nonce", "refused")
            .setBody("""{"error": {"code": "rate_limited"}}""").apply { retryAfter?.let { setHeader("Retry-After", it) } }
        // Retry-After header paired with the expected seconds: 1000 is capped at 300, 0 is raised
        // to 1, and a missing or non-numeric header gives 60.
        listOf("1000" to 300, "0" to 1, null to 60, "soon" to 60).forEach { (header, seconds) ->
            server.enqueue(failure(header))
            val error = assertThrows(CloudFailure::class.java) { http.json("GET", "/v1/x") }
            assertEquals(429, error.status); assertEquals("rate_limited", error.code); assertEquals(seconds, error.retryAfterSeconds)
        }
        // Each of the four failures carried DPoP-Nonce refused, yet the nonce is empty afterwards;
        // the following 200 reply's nonce is then taken.
        assertEquals("", http.nonce)
        server.enqueue(MockResponse().setHeader("DPoP-Nonce", "fresh").setBody("{}"))
        http.json("GET", "/v1/x")
        assertEquals("fresh", http.nonce)
    }

    @Test
    fun readControlTakes64KiB() {
        // The wrapper {"a": ""} is 9 characters, so this body is exactly 65,536 bytes; the copy
        // with one more x is 65,537 and is refused.
        val body = "{\"a\": \"${"x".repeat(65_536 - 9)}\"}"
        server.enqueue(MockResponse().setBody(body))
        server.enqueue(MockResponse().setBody(body.replace("\"x", "\"xx")))
        assertEquals(65_536 - 9, http.json("GET", "/v1/x").getString("a").length)
        val error = assertThrows(IllegalStateException::class.java) { http.json("GET", "/v1/x") }
        assertEquals("Oversized server message", error.message)
    }

    @Test
    fun bootstrapHashesTheBodyAndSignsOverTheChallengeNonce() {
        http.token = "kept"
        server.enqueue(MockResponse().setBody("""{"challenge_id": "c-1", "nonce": "n-1"}"""))
        // This reply has an empty access_token; the final assertion requires the token set before
        // bootstrap to survive.
        server.enqueue(MockResponse().setBody("""{"access_token": ""}"""))
        http.bootstrap("join", "/v1/matches/m/devices", JSONObject().put("label", "Camera"))
        // The first request is the challenge: request_sha256 must be the hash of the canonical
        // JSON of method, path and body.
        val challenge = JSONObject(server.takeRequest().body.readUtf8())
        val expected = JSONObject().put("method", "POST").put("path", "/v1/matches/m/devices").put("body", JSONObject().put("label", "Camera"))
        assertEquals(CloudCrypto.sha(CloudCrypto.canonical(expected)), challenge.getString("request_sha256"))
        val request = server.takeRequest()
        assertEquals("c-1", JSONObject(request.body.readUtf8()).getString("challenge_id"))
        // The second request's proof signs over the nonce from the challenge and has no ath claim,
        // although a token was set.
        val proof = proof(request.getHeader("DPoP")!!)
        assertEquals("n-1", proof.getString("nonce"))
        assertFalse(proof.has("ath"))
        assertEquals("kept", http.token)
    }
}
