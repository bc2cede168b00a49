/*
 * Encrypts Base64-encoded bytes with an AES key and a mode string through the JCA Cipher API, and
 * returns the ciphertext as unwrapped Base64. The public encrypt decodes its three Base64 inputs.
 * It then picks one of two private overloads depending on whether the IV text is blank. Both
 * overloads return an empty string instead of throwing when the cipher cannot be built or run.
 */
package com.syvovik.lx

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES {
    private fun decodeBase64(data: String): ByteArray {
        return Base64.decode(data, Base64.DEFAULT)
    }

    private fun encodeBase64(data: ByteArray): String {
        return String(Base64.encode(data, Base64.NO_WRAP), StandardCharsets.UTF_8)
    }

    private fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray, mode: String): String {
        return try {
            val cipher = Cipher.getInstance(mode)
            val keySpec = SecretKeySpec(key, "AES")
            val ivSpec =
                IvParameterSpec(ByteArray(16).also { System.arraycopy(iv, 0, it, 0, minOf(iv.size, 16)) })
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            encodeBase64(cipher.doFinal(data))
        } catch (e: Exception) {
            ""
        }
    }

    // 无向量模式
    private fun encrypt(data: ByteArray, key: ByteArray, mode: String): String {
        return try {
            val cipher = Cipher.getInstance(mode)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            encodeBase64(cipher.doFinal(data))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 对外暴露的AES加密方法
     * @param dataB64 待加密的Base64数据
     * @param keyB64 AES密钥的Base64
     * @param ivB64 向量的Base64
     * @param mode 加密模式，如AES/CBC/PKCS5Padding
     */
    fun encrypt(dataB64: String, keyB64: String, ivB64: String, mode: String): String {
        return if (ivB64.isBlank()) {
            encrypt(decodeBase64(dataB64), decodeBase64(keyB64), mode)
        } else {
            encrypt(
                data = decodeBase64(dataB64),
                key = decodeBase64(keyB64),
                iv = decodeBase64(ivB64),
                mode = mode
            )
        }
    }
}
