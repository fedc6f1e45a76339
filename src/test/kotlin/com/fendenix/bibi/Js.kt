package com.fendenix.bibi

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import stubs.AndroidHost

/** React Native's part: the package's modules on a bridge context, as JS finds them by name. */
object Js {
  fun modules(): Map<String, NativeModule> =
    BibiVpnPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication())).associateBy { it.name }

  inline fun <reified T : NativeModule> module(): T = modules().values.filterIsInstance<T>().single()
}

/** A JS promise: what it resolved with, or the code it was rejected with. */
class Reply {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  private fun settle(value: Any?, code: String?) {
    this.value = value
    this.code = code
    settled.countDown()
  }

  val promise = object : Promise {
    override fun resolve(value: Any?) = settle(value, null)
    override fun reject(code: String, message: String?) = settle(null, code)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code)
    override fun reject(throwable: Throwable) = settle(null, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(null, code)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code)
    @Deprecated("as React Native's")
    override fun reject(message: String) = settle(null, null)
  }

  /** Waits for the answer while Android runs the main looper and the started services. */
  fun await(timeoutMs: Long = 30_000): Reply {
    assertTrue("no answer", AndroidHost.runUntil(timeoutMs) { settled.count == 0L })
    return this
  }

  val map get() = value as ReadableMap
}
