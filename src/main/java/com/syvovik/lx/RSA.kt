/*
 * Encrypts Base64 input under an X.509-encoded RSA public key, using the caller's cipher
 * transformation. It returns unwrapped Base64 ciphertext, or an empty string if decoding, key
 * parsing or encryption throws.
 */
package com.syvovik.lx

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSA {
    fun encryptToBase64(
        decryptedB64: String,
        publicKeyB64: String,
        padding: String,
    ): String {
        return try {
            // Trimming removes outer whitespace around the key text before it is decoded.
            val keySpec = X509EncodedKeySpec(Base64.decode(publicKeyB64.trim().toByteArray(), Base64.DEFAULT))
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            val cipher = Cipher.getInstance(padding)
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val encryptedBytes = cipher.doFinal(Base64.decode(decryptedB64, Base64.DEFAULT))
            String(Base64.encode(encryptedBytes, Base64.NO_WRAP), Charsets.UTF_8)
        } catch (e: Exception) {
            return ""
        }
    }
}
