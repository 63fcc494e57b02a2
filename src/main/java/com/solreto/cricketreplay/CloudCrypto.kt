/*
 * Keeps two P-256 key pairs per namespace, one for ES256 signing and one for ECDH. They are
 * created on first use and saved with one saved match JSON beside them. sign produces compact JWS
 * strings over canonical JSON, and the companion's verify checks them against a public JWK. wrap
 * seals a JSON secret for another device's agreement JWK using a fresh ephemeral key, and unwrap
 * opens it with this device's agreement key. The companion holds canonical JSON, base64url and the
 * conversions between DER and raw signatures, which both directions share.
 */
package com.solreto.cricketreplay

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * This device's signing and key-agreement keys (P-256) and its saved match, kept in the app's
 * private files. The namespace prefixes every file and the media folder, so two devices can share
 * one app process.
 */
class CloudCrypto(context: Context, val namespace: String = "") {
    /**
     * With namespace "camera-" this is camera-cloud-keys.json; the empty default gives plain
     * cloud-keys.json.
     */
    private val keyFile = File(context.filesDir, "${namespace}cloud-keys.json")
    private val matchFile = File(context.filesDir, "${namespace}cloud-match.json")
    /**
     * The signing pair comes first and the agreement pair second; this is null until pairs() loads
     * or creates them, and null again after forget().
     */
    private var keys: Pair<KeyPair, KeyPair>? = null

    // The signing key as a public JWK {kty, crv, x, y}.
    val publicKey: JSONObject get() = jwk(pairs().first.public)
    // The key-agreement key as a public JWK; recipients' secrets are wrapped for it.
    val agreementKey: JSONObject get() = jwk(pairs().second.public)

    /**
     * Synchronized with forget(), so concurrent first calls cannot each generate and save a
     * different pair. It returns the cached pair, else reads the key file, else generates two
     * pairs and writes them before caching.
     */
    @Synchronized private fun pairs(): Pair<KeyPair, KeyPair> = keys ?: (if (keyFile.isFile) {
        val stored = JSONObject(keyFile.readText())
        Pair(restore(stored.getJSONObject("signing")), restore(stored.getJSONObject("agreement")))
    } else {
        Pair(generate(), generate()).also { (signing, agreement) ->
            write(keyFile, JSONObject().put("signing", store(signing)).put("agreement", store(agreement)).toString())
        }
    }).also { keys = it }

    /**
     * Returns null when no match has been saved or after forget(); a malformed file makes the
     * JSONObject constructor throw JSONException.
     */
    fun load(): JSONObject? = if (matchFile.isFile) JSONObject(matchFile.readText()) else null

    fun save(match: JSONObject) = write(matchFile, match.toString())

    // The saved match and both key pairs are removed; the next use makes new keys.
    @Synchronized fun forget() {
        matchFile.delete(); keyFile.delete(); keys = null
    }

    // A compact ES256 JWS over the canonical payload. DPoP proofs carry the public key in the header.
    fun sign(typ: String, payload: JSONObject, withJwk: Boolean = false): String {
        // Header and payload are canonicalised before encoding, so key order in the JSONObjects
        // never changes the signing input; verify checks the signature over these exact base64url
        // parts.
        val header = JSONObject().put("alg", "ES256").put("typ", typ)
        if (withJwk) header.put("jwk", publicKey)
        val input = b64(canonical(header)) + "." + b64(canonical(payload))
        // SHA256withECDSA yields a DER sequence, which joseSignature turns into the raw 64-byte
        // form JWS needs.
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(pairs().first.private); update(input.toByteArray()); sign()
        }
        return input + "." + b64(joseSignature(der))
    }

    // Ephemeral ECDH with the recipient's agreement key; the shared secret is hashed into an
    // AES-256-GCM key. Layout: ephemeral JWK, nonce and ciphertext, each base64url, dot-separated.
    fun wrap(recipientAgreementJwk: JSONObject, secret: JSONObject): String {
        // A new ephemeral pair is made for each call, so each wrap derives its own AES key, even
        // for the same recipient; the recipient rebuilds the ECDH result from the ephemeral JWK in
        // the first part.
        val ephemeral = generate()
        val key = derive(ephemeral.private, publicKey(recipientAgreementJwk))
        // A 12-byte nonce with a 128-bit tag, which doFinal appends to the ciphertext.
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)); doFinal(canonical(secret))
        }
        return listOf(canonical(jwk(ephemeral.public)), nonce, sealed).joinToString(".") { b64(it) }
    }

    fun unwrap(wrapped: String): JSONObject {
        val parts = wrapped.split(".")
        check(parts.size == 3) { "Invalid wrapped key" }
        // Parts are the ephemeral JWK, the nonce and the ciphertext written by wrap; this device's
        // agreement private key reaches the same ECDH result.
        val key = derive(pairs().second.private, publicKey(JSONObject(String(unb64(parts[0])))))
        val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
            // doFinal checks the GCM tag and throws AEADBadTagException under another recipient's
            // key or when a part has been altered.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, unb64(parts[1]))); doFinal(unb64(parts[2]))
        }
        return JSONObject(String(plain))
    }

    private fun derive(private: PrivateKey, public: PublicKey): ByteArray {
        val shared = KeyAgreement.getInstance("ECDH").run { init(private); doPhase(public, true); generateSecret() }
        // The fixed label is hashed in front of the raw ECDH secret, giving the 32-byte AES-256
        // key; the raw secret is zeroed afterwards.
        return MessageDigest.getInstance("SHA-256").digest("cloud-wrap-v1".toByteArray() + shared).also { shared.fill(0) }
    }

    private fun write(file: File, text: String) {
        // The text goes to a .tmp sibling first and is then renamed onto the target, so the target
        // is only replaced by a fully written file; a failed rename throws IllegalStateException.
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.writeText(text)
        check(temporary.renameTo(file)) { "Could not save ${file.name}" }
    }

    /**
     * encoded gives PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the public key,
     * which restore decodes with the matching specs.
     */
    private fun store(pair: KeyPair) = JSONObject().put("private", b64(pair.private.encoded)).put("public", b64(pair.public.encoded))

    private fun restore(value: JSONObject) = KeyFactory.getInstance("EC").let {
        KeyPair(it.generatePublic(X509EncodedKeySpec(unb64(value.getString("public")))), it.generatePrivate(PKCS8EncodedKeySpec(unb64(value.getString("private")))))
    }

    companion object {
        private fun generate(): KeyPair = KeyPairGenerator.getInstance("EC").run { initialize(ECGenParameterSpec("secp256r1")); generateKeyPair() }
        /**
         * The P-256 parameters, taken once from a throwaway generated key, which publicKey needs
         * to build keys from JWK coordinates.
         */
        private val curve by lazy { (generate().public as ECPublicKey).params }

        private fun jwk(key: PublicKey): JSONObject {
            val point = (key as ECPublicKey).w
            return JSONObject().put("kty", "EC").put("crv", "P-256").put("x", b64(unsigned(point.affineX))).put("y", b64(unsigned(point.affineY)))
        }

        private fun publicKey(jwk: JSONObject): PublicKey {
            check(jwk.getString("kty") == "EC" && jwk.getString("crv") == "P-256") { "Unsupported key" }
            // x and y are read as unsigned big-endian integers, matching unsigned() on the way
            // out.
            val point = ECPoint(BigInteger(1, unb64(jwk.getString("x"))), BigInteger(1, unb64(jwk.getString("y"))))
            return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve))
        }

        private fun unsigned(value: BigInteger): ByteArray {
            // Strips the sign byte that BigInteger adds and left-pads to 32 bytes: a 33-byte 00
            // AB… becomes AB…, and a 31-byte value gains one leading zero.
            val bytes = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return ByteArray(32 - bytes.size) + bytes
        }

        // DER SEQUENCE { INTEGER r, INTEGER s } to the 64-byte r || s form JWS uses, and back.
        private fun joseSignature(der: ByteArray): ByteArray {
            // Skips the SEQUENCE tag and length; a long-form length such as 0x81 adds one byte, so
            // contents start at 3. Example: 30 45 02 21 00 r(32) 02 20 s(32) starts at 2, reads
            // r's 33 bytes, moves to 37 and reads s's 32.
            var at = if (der[1].toInt() and 0x80 != 0) 2 + (der[1].toInt() and 0x7f) else 2
            val parts = (0 until 2).map {
                val length = der[at + 1].toInt() and 0xff
                BigInteger(1, der.copyOfRange(at + 2, at + 2 + length)).also { at += 2 + length }
            }
            return unsigned(parts[0]) + unsigned(parts[1])
        }

        private fun derSignature(jose: ByteArray): ByteArray {
            check(jose.size == 64) { "Invalid signature" }
            // toByteArray gives the minimal two's-complement form, adding a 00 byte when the top
            // bit is set so each INTEGER stays positive; each part is 1 to 33 bytes.
            val parts = listOf(jose.copyOfRange(0, 32), jose.copyOfRange(32, 64)).map { BigInteger(1, it).toByteArray() }
            val body = parts.flatMap { listOf(0x02.toByte(), it.size.toByte()) + it.toList() }.toByteArray()
            // The body is at most 70 bytes, so every length fits DER's one-byte short form.
            return byteArrayOf(0x30, body.size.toByte()) + body
        }

        // Returns the payload when the JWS is an ES256 signature of this typ by this key; throws
        // otherwise.
        fun verify(compact: String, jwk: JSONObject, typ: String): JSONObject {
            val parts = compact.split(".")
            check(parts.size == 3) { "Invalid signature" }
            val header = JSONObject(String(unb64(parts[0])))
            // alg and typ are checked before the signature, so a token of another typ fails even
            // when its signature is valid.
            check(header.getString("alg") == "ES256" && header.getString("typ") == typ) { "Unexpected signature type" }
            val valid = Signature.getInstance("SHA256withECDSA").run {
                // The signed input is the received header and payload text, not a re-canonicalised
                // form.
                initVerify(publicKey(jwk)); update((parts[0] + "." + parts[1]).toByteArray()); verify(derSignature(unb64(parts[2])))
            }
            check(valid) { "Signature mismatch" }
            return JSONObject(String(unb64(parts[1])))
        }

        /**
         * Equal when the canonical bytes match, so key order is ignored.
         */
        fun same(a: JSONObject, b: JSONObject) = canonical(a).contentEquals(canonical(b))

        // Sorted keys, no spaces, integers without fractions, UTF-8.
        fun canonical(value: JSONObject): ByteArray = StringBuilder().also { write(it, value) }.toString().toByteArray()

        /**
         * Whole-number boxed types print as longs; other Numbers go through numberToString, and
         * booleans and JSONObject.NULL through toString.
         */
        private fun write(out: StringBuilder, value: Any?) {
            when (value) {
                is JSONObject -> {
                    out.append('{')
                    value.keys().asSequence().sorted().forEachIndexed { index, key ->
                        if (index > 0) out.append(',')
                        out.append(JSONObject.quote(key)).append(':'); write(out, value.get(key))
                    }
                    out.append('}')
                }
                is JSONArray -> {
                    out.append('[')
                    for (index in 0 until value.length()) { if (index > 0) out.append(','); write(out, value.get(index)) }
                    out.append(']')
                }
                is String -> out.append(JSONObject.quote(value))
                is Int, is Long, is Short, is Byte -> out.append((value as Number).toLong())
                is Number -> out.append(JSONObject.numberToString(value))
                else -> out.append(value.toString())
            }
        }

        fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
    }
}
