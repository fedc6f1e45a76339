/*
 * Returns the device's X25519 public key to JS as Base64 through a promise, with
 * BibiDeviceKeyStore doing the load or creation under its lock. The private scalar is zeroed there
 * after the public half is derived.
 */
package com.fendenix.bibi

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * Отдаёт JS публичный ключ устройства в Base64; приватный скаляр этот модуль не покидает.
 */
@ReactModule(name = BibiDeviceKeysModule.NAME)
class BibiDeviceKeysModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun getOrCreatePublicKey(promise: Promise) {
    try {
      // applicationContext живёт столько же, сколько приложение
      promise.resolve(BibiDeviceKeyStore.publicKeyBase64(reactContext.applicationContext))
    } catch (unreadable: BibiDeviceKeyStore.Unreadable) {
      // Unreadable from the key store becomes device_key_unreadable, and any other Exception
      // becomes device_key_unavailable. Neither rejection passes the cause to JS.
      promise.reject(
        "device_key_unreadable",
        "ключ устройства сейчас не читается"
      )
    } catch (_: Exception) {
      promise.reject(
        "device_key_unavailable",
        "ключ устройства недоступен"
      )
    }
  }

  companion object {
    const val NAME = "BibiDeviceKeys"
  }
}
