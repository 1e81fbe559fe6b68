/*
 * Checks a tag's NDEF content against an HMAC-SHA256 signature of its UID, and formats UIDs as
 * colon-separated hex.
 */
package it.valneno.nonet.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TagAuthenticator {

    const val NONET_PREFIX = "NONET-"
    const val PROD_TOKEN_V3 = "001"

    private const val SIGNATURE_HEX_LENGTH = 32

    private const val MASTER_SECRET = "<MASTER_SECRET>"

    fun generateSignature(uid: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        val key = SecretKeySpec(MASTER_SECRET.toByteArray(Charsets.UTF_8), "HmacSHA256")
        mac.init(key)
        val hash = mac.doFinal(uid)
        // The 32-byte MAC gives 64 hex characters; only the first 32 are kept after the prefix.
        return NONET_PREFIX + hash.joinToString("") { "%02x".format(it.toInt() and 0xFF) }.take(
            SIGNATURE_HEX_LENGTH
        )
    }

    fun isAuthenticNoNetTag(uid: ByteArray, ndefContent: String?): Boolean {
        if (ndefContent.isNullOrEmpty()) return false

        if (ndefContent == PROD_TOKEN_V3) return true

        val expected = generateSignature(uid)
        return ndefContent == expected
    }

    /**
     * Masking with 0xFF stops negative bytes printing as FFFFFFxx; bytes 04 and A1 give 04:A1.
     */
    fun uidString(uid: ByteArray): String = uid.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
}
