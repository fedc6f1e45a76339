// Stand-in for the JavaScript side of a React Native promise: it keeps what a module resolved with,
// or the code it rejected with. (React Native's PromiseImpl rejects through native-backed maps,
// which need its JNI library.) await() runs Android's side until the module has answered.
package stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch

class JsPromise {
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
  fun await(timeoutMs: Long = 30_000): JsPromise {
    check(AndroidHost.runUntil(timeoutMs) { settled.count == 0L }) { "no answer" }
    return this
  }

  val map get() = value as ReadableMap
}
