/*
 * Decrypts a string shaped as "<Base64 ciphertext>:<Base64 IV>" with AES/CBC/PKCS5Padding and
 * returns the UTF-8 plaintext; any failure is logged and yields an empty string rather than an
 * exception.
 */
package app.support

import android.util.Base64
import app.support.LogLevel.ERROR
import app.support.SdkLogger.log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {

    fun decrypt(encryptedData: String): String {
        return try {
            if (encryptedData.isBlank()) throw IllegalArgumentException("Encrypted data is blank")

            // Exactly two parts are required, so a value containing extra colons is rejected; the
            // IV follows the colon and the ciphertext precedes it.
            val parts = encryptedData.split(":")
            if (parts.size != 2) throw IllegalArgumentException("Invalid encrypted data format")

            val ivBytes = Base64.decode(parts[1], Base64.DEFAULT)
            val encryptedBytes = Base64.decode(parts[0], Base64.DEFAULT)

            val keyString = "AES_KEY_PLACEHOLDER".take(16) // Take only the first 16 characters
            // ISO-8859-1 maps each character to one byte, so the 16 characters become the 16 key
            // bytes given to SecretKeySpec.
            val keyBytes = keyString.toByteArray(Charsets.ISO_8859_1)

            val secretKey = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(ivBytes)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

            val decryptedBytes = cipher.doFinal(encryptedBytes)
            String(decryptedBytes, Charsets.UTF_8)

        } catch (e: Exception) {
            log(ERROR, "Decryption failed: ${e.message}", "AESCipher", "decrypt")
            ""
        }
    }
}
