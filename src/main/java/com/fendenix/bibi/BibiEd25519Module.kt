package com.fendenix.bibi

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * Мост проверки подписи Ed25519 для JS.
 *
 * Провал верификации — `resolve(false)`, ошибки — `reject(code, message)` со стабильным
 * [BibiEd25519Exception.code].
 */
@ReactModule(name = BibiEd25519Module.NAME)
class BibiEd25519Module(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun verify(
    message: String,
    signatureB64Url: String,
    publicKeyB64Url: String,
    promise: Promise,
  ) {
    try {
      // A signature mismatch and a wrong signature length both resolve to false instead of
      // rejecting.
      promise.resolve(BibiEd25519.verify(message, signatureB64Url, publicKeyB64Url))
    } catch (e: BibiEd25519Exception) {
      // e.code is the stable machine code; e.message is the human-readable phrase.
      promise.reject(e.code, e.message)
    } catch (e: Throwable) {
      // любой другой сбой, включая Error, сводится к коду недоступности
      promise.reject(
        BibiEd25519.CODE_UNAVAILABLE,
        "проверка подписи не выполнена",
      )
    }
  }

  companion object {
    const val NAME = "BibiEd25519"
  }
}
