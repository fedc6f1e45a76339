package com.fendenix.bibi

import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException

/**
 * Проверка подписи Ed25519 через Tink `Ed25519Verify`.
 *
 * Ключ — сырые 32 байта, подпись — сырые 64 байта, оба в base64url.
 */
object BibiEd25519 {
  const val PUBLIC_KEY_LENGTH = 32

  // стандартный Ed25519
  const val SIGNATURE_LENGTH = 64

  // Стабильные коды ошибок, передаются в JS.
  const val CODE_BAD_KEY = "ed25519_bad_key"

  const val CODE_BAD_SIGNATURE_ENCODING = "ed25519_bad_signature_encoding"

  const val CODE_UNAVAILABLE = "ed25519_unavailable"

  /**
   * @return true, если подпись сходится с ключом на сообщении; false при неверной длине подписи
   * или провале верификации. Плохой ключ, плохая кодировка подписи и отсутствие примитива
   * бросают [BibiEd25519Exception] со стабильным кодом.
   */
  @JvmStatic
  @Throws(BibiEd25519Exception::class)
  fun verify(message: String, signatureB64Url: String, publicKeyB64Url: String): Boolean {
    val publicKey =
      try { BibiBase64Url.decode(publicKeyB64Url) } catch (e: IllegalArgumentException) {
        throw BibiEd25519Exception(CODE_BAD_KEY, "публичный ключ не является base64url")
      }
    // The key is checked before the signature is decoded, so a bad key reports CODE_BAD_KEY even
    // if the signature is also malformed.
    if (publicKey.size != PUBLIC_KEY_LENGTH) {
      throw BibiEd25519Exception(
        CODE_BAD_KEY,
        "ожидались сырые $PUBLIC_KEY_LENGTH байт ключа, получено ${publicKey.size}",
      )
    }
    val signature =
      try { BibiBase64Url.decode(signatureB64Url) } catch (e: IllegalArgumentException) {
        throw BibiEd25519Exception(CODE_BAD_SIGNATURE_ENCODING, "подпись не является base64url")
      }
    // Неверная длина подписи — просто не проверена, не ошибка
    if (signature.size != SIGNATURE_LENGTH) return false

    val verifier =
      try {
        Ed25519Verify(publicKey)
      } catch (e: GeneralSecurityException) {
        throw BibiEd25519Exception(CODE_BAD_KEY, "Tink отверг публичный ключ")
      } catch (e: NoClassDefFoundError) {
        throw BibiEd25519Exception(
          CODE_UNAVAILABLE,
          "примитив Ed25519 недоступен в сборке",
        )
      }
    return try {
      // The signed message is the UTF-8 bytes of the string, so the signer must use the same
      // encoding.
      verifier.verify(signature, message.toByteArray(Charsets.UTF_8))
      true
    } catch (e: GeneralSecurityException) {
      // verify() бросает при несовпадении подписи
      false
    }
  }
}
