package com.fendenix.bibi

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import com.google.crypto.tink.subtle.X25519
import java.io.File
import java.security.KeyStore
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Per-device X25519 private key, wrapped with an AES-256-GCM key held in the AndroidKeyStore.
 * Only the wrapped private scalar is stored (`context.noBackupFilesDir/bibi-device-x25519.bin`);
 * the public half is derived on demand. There is no plaintext-on-disk fallback: if the key cannot
 * be loaded or created, `privateKey()`/`publicKeyBase64()` throw [Unreadable].
 *
 * Both public entry points hold one `synchronized(lock)` monitor around the whole
 * read-or-(create+persist) sequence, so concurrent callers in this process cannot race it.
 */
object BibiDeviceKeyStore {
  private const val KEYSTORE = "AndroidKeyStore"
  private const val WRAP_ALIAS = "bibi.device.x25519.wrap"
  private const val FILE_NAME = "bibi-device-x25519.bin"
  private const val GCM_TAG_BITS = 128
  private const val IV_BYTES = 12

  private val lock = Any()

  /**
   * Thrown when the device key cannot be read, decrypted, created or saved.
   */
  class Unreadable(message: String, cause: Throwable? = null) : Exception(message, cause)

  private fun wrapKey(): SecretKey {
    existingWrapKey()?.let { return it }
    val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
    gen.init(
      KeyGenParameterSpec.Builder(
        WRAP_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build()
    )
    return gen.generateKey()
  }

  // Wrapping key from the AndroidKeyStore, or null if the alias is absent or not a secret key.
  private fun existingWrapKey(): SecretKey? {
    val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    return ks.getKey(WRAP_ALIAS, null) as? SecretKey
  }

  /** The wrapping key alias is missing from the AndroidKeyStore. */
  private class WrapKeyGone : Exception("ключ обёртки отсутствует в Keystore")

  /**
   * Walks the whole cause chain. Only these three mean the stored blob can never be decrypted
   * again; any other failure is treated as temporary and keeps the file.
   */
  private fun Throwable?.isPermanentLoss(): Boolean {
    var t = this
    while (t != null) {
      if (t is WrapKeyGone) return true
      if (t is AEADBadTagException) return true
      if (t is KeyPermanentlyInvalidatedException) return true
      t = t.cause
    }
    return false
  }

  // Output layout: IV followed by ciphertext with GCM tag.
  private fun encrypt(plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, wrapKey())
    // The keystore picks a random IV on each encrypt. It is stored in front of the ciphertext so
    // that decrypt can read it back as the first IV_BYTES (12) bytes.
    val iv = cipher.iv
    return iv + cipher.doFinal(plain)
  }

  private fun decrypt(blob: ByteArray): ByteArray {
    // The blob must hold the IV plus at least one byte. A shorter blob throws
    // IllegalArgumentException, which is not a permanent loss, so the file is kept and Unreadable
    // is thrown.
    require(blob.size > IV_BYTES)
    // This path never creates a wrapping key. A missing alias is reported as WrapKeyGone so that
    // loadOrCreate replaces the blob.
    val key = existingWrapKey() ?: throw WrapKeyGone()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, blob, 0, IV_BYTES))
    return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
  }

  private fun loadOrCreate(context: Context): ByteArray {
    val file = File(context.noBackupFilesDir, FILE_NAME)
    if (file.exists()) {
      val blob = try {
        file.readBytes()
      } catch (e: Exception) {
        // A read error leaves the file in place and is reported to the caller.
        throw Unreadable("файл ключа устройства не читается", e)
      }
      val existing = try {
        decrypt(blob)
      } catch (e: Exception) {
        // Permanent key loss falls through to deleting the blob and creating a new key.
        // Any other failure leaves the blob intact and throws Unreadable.
        if (!e.isPermanentLoss()) throw Unreadable("ключ устройства сейчас недоступен", e)
        null
      }
      if (existing != null) {
        // An X25519 private scalar is 32 bytes. Any other length is wiped and replaced, like a
        // lost key.
        if (existing.size == 32) return existing
        existing.fill(0)
      }
      // Reached only on permanent key loss or a wrong scalar length.
      file.delete()
    }
    val fresh = X25519.generatePrivateKey()
    val sealed = try {
      encrypt(fresh)
    } catch (e: Exception) {
      // A scalar that cannot be sealed is wiped and never returned.
      fresh.fill(0)
      throw Unreadable("ключ устройства не зашифровать", e)
    }
    // The key is saved before it is returned. If saving fails, Unreadable propagates and the new
    // key is not handed out.
    writeAtomically(file, sealed)
    return fresh
  }

  // Writes to a temporary file next to the target, then renames it over the target.
  private fun writeAtomically(file: File, bytes: ByteArray) {
    val tmp = File(file.parentFile, "$FILE_NAME.tmp")
    try {
      tmp.writeBytes(bytes)
      // renameTo reports failure by returning false instead of throwing.
      if (!tmp.renameTo(file)) throw Unreadable("ключ устройства не сохранён")
    } catch (e: Unreadable) {
      tmp.delete()
      throw e
    } catch (e: Exception) {
      tmp.delete()
      throw Unreadable("ключ устройства не сохранён", e)
    }
  }

  /** Raw private scalar; throws [Unreadable] if it cannot be loaded or created. */
  fun privateKey(context: Context): ByteArray = synchronized(lock) { loadOrCreate(context) }

  /** Base64 (default encoder) of X25519.publicFromPrivate(privateKey). */
  fun publicKeyBase64(context: Context): String = synchronized(lock) {
    val private = loadOrCreate(context)
    try {
      Base64.getEncoder().encodeToString(X25519.publicFromPrivate(private))
    } finally {
      // The scalar never leaves this call; only the derived public key does. The array returned by
      // privateKey belongs to its caller.
      private.fill(0)
    }
  }
}
