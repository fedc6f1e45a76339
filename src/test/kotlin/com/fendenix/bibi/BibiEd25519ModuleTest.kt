/*
 * Checks BibiEd25519Module.verify through a JsPromise stub, using a key pair made by Tink. A
 * matching message resolves true, a different message resolves false, and a key that cannot be
 * read rejects with CODE_BAD_KEY.
 */
package com.fendenix.bibi

import stubs.JsPromise
import com.google.crypto.tink.subtle.Ed25519Sign
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibiEd25519ModuleTest {
  private val b64url = Base64.getUrlEncoder().withoutPadding()

  @Test
  fun verifiesSignaturesAndRejectsABadKey() {
    val module = Js.module<BibiEd25519Module>()
    val keys = Ed25519Sign.KeyPair.newKeyPair()
    // The signature and the key travel as unpadded base64url, and the message is signed as UTF-8
    // bytes.
    val signature = b64url.encodeToString(Ed25519Sign(keys.privateKey).sign("привет".toByteArray()))
    val key = b64url.encodeToString(keys.publicKey)

    fun verify(message: String, key: String) = JsPromise().also { module.verify(message, signature, key, it.promise) }

    assertEquals(true, verify("привет", key).value)
    assertEquals(false, verify("пока", key).value)
    assertEquals(BibiEd25519.CODE_BAD_KEY, verify("привет", "не ключ").code)
  }
}
