/*
 * Robolectric tests over the application's files. A signature must verify only with the signer's
 * key, the expected typ and an unchanged payload. A wrapped secret must open only for its
 * agreement key. Namespaces must keep keys and saved matches apart, while forget() replaces the
 * keys.
 */
package com.solreto.cricketreplay

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudCryptoTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun signatureVerifiesOnlyWithSignerKeyTypAndPayload() {
        val signer = CloudCrypto(context, "a-")
        val other = CloudCrypto(context, "b-")
        val payload = JSONObject().put("match_id", "m").put("n", 7)
        val compact = signer.sign("oml-grant+jwt", payload)
        assertTrue(CloudCrypto.same(payload, CloudCrypto.verify(compact, signer.publicKey, "oml-grant+jwt")))
        assertThrows(IllegalStateException::class.java) { CloudCrypto.verify(compact, other.publicKey, "oml-grant+jwt") }
        assertThrows(IllegalStateException::class.java) { CloudCrypto.verify(compact, signer.publicKey, "oml-qr+jwt") }
        val parts = compact.split(".")
        // put changes payload itself to n = 8. The swapped middle part keeps the original header
        // and signature, so only the signature check fails.
        val changed = CloudCrypto.b64(CloudCrypto.canonical(payload.put("n", 8)))
        assertThrows(IllegalStateException::class.java) { CloudCrypto.verify("${parts[0]}.$changed.${parts[2]}", signer.publicKey, "oml-grant+jwt") }
    }

    @Test
    fun wrappedSecretOpensOnlyForItsRecipient() {
        val camera = CloudCrypto(context, "camera-")
        val host = CloudCrypto(context, "host-")
        val viewer = CloudCrypto(context, "viewer-")
        val secret = JSONObject().put("key", "abc").put("review_id", "r")
        val wrapped = camera.wrap(host.agreementKey, secret)
        assertTrue(CloudCrypto.same(secret, host.unwrap(wrapped)))
        // The test asserts any Exception, because the wrong key fails inside GCM decryption rather
        // than in a check.
        assertThrows(Exception::class.java) { viewer.unwrap(wrapped) }
    }

    @Test
    fun forgetGivesNewKeysAndNamespacesKeepApart() {
        val first = CloudCrypto(context, "host-")
        val second = CloudCrypto(context, "camera-")
        first.save(JSONObject().put("match_id", "m"))
        // Saving under host- leaves nothing for camera-, and the two namespaces hold different
        // keys.
        assertNull(second.load())
        assertFalse(CloudCrypto.same(first.publicKey, second.publicKey))
        val before = first.publicKey
        // A new instance with the same namespace reads the saved key file and gives the same key.
        assertTrue(CloudCrypto.same(before, CloudCrypto(context, "host-").publicKey))
        first.forget()
        assertNull(first.load())
        assertFalse(CloudCrypto.same(before, first.publicKey))
    }
}
