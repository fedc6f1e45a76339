/*
 * Bridges JS calls to one BibiHttpEngine held by this module instance. request copies the JS
 * header map and converts the timeouts, then passes a listener to the engine. The listener settles
 * the JS promise either with a map of status, body, generation and headers, or with a rejection.
 * cancel and invalidate act on in-flight requests through the same engine; cancel finds a request
 * by the requestId that was given to request.
 */
package com.fendenix.bibi

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.module.annotations.ReactModule

/**
 * RN-обёртка над BibiHttpEngine: HTTP-запросы из JS с тайм-аутами и отменой.
 */
@ReactModule(name = BibiHttpModule.NAME)
class BibiHttpModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = NAME

  override fun getConstants(): Map<String, Any> = mapOf(
    "gzipRequestBodies" to true,
  )

  private val engine = BibiHttpEngine()

  @ReactMethod
  fun request(
    requestId: String,
    method: String,
    url: String,
    headers: ReadableMap,
    body: String?,
    connectTimeoutMs: Double,
    idleTimeoutMs: Double,
    totalTimeoutMs: Double,
    connectAddress: String?,
    promise: Promise,
  ) {
    val headerMap = HashMap<String, String>()
    val it = headers.keySetIterator()
    while (it.hasNextKey()) {
      val name = it.nextKey()
      // Берём только строковые значения заголовков, остальные типы пропускаем.
      if (headers.getType(name) == ReadableType.String) {
        headers.getString(name)?.let { headerMap[name] = it }
      }
    }
    // Timeouts come from JS as Double, and toLong drops the fraction, so 1500.9 ms becomes 1500.
    engine.send(
      requestId, method, url, headerMap, body,
      BibiHttpEngine.Timeouts(connectTimeoutMs.toLong(), idleTimeoutMs.toLong(), totalTimeoutMs.toLong()),
      object : BibiHttpEngine.Listener {
        override fun onResult(result: BibiHttpEngine.Result) {
          promise.resolve(Arguments.createMap().apply {
            putInt("status", result.status)
            putString("body", result.body)
            putInt("generation", result.generation)
            val respHeaders = Arguments.createMap()
            result.headers.forEach { (k, v) -> respHeaders.putString(k, v) }
            putMap("headers", respHeaders)
          })
        }

        override fun onFailure(failure: BibiHttpEngine.Failure) {
          // The rejection code is built from the engine's failure code, so a code "timeout"
          // reaches JS as E_HTTP_TIMEOUT.
          promise.reject("E_HTTP_${failure.code.uppercase()}", failure.message)
        }
      },
      connectAddress,
    )
  }

  @ReactMethod
  fun cancel(requestId: String) {
    // Takes the same requestId string that was passed to request, and returns nothing to JS.
    engine.cancel(requestId)
  }

  @ReactMethod
  fun reset(reason: String, promise: Promise) = promise.resolve(engine.reset())

  override fun invalidate() {
    // In-flight requests are cancelled with the engine's CANCELLED code before the base class
    // tears the module down.
    engine.cancelAll(BibiHttpEngine.CANCELLED)
    super.invalidate()
  }

  companion object {
    const val NAME = "BibiHttp"
  }
}
