/*
 * Gives native modules a React context that reports an active instance. Instead of running
 * JavaScript, it records each event name and payload sent to JS modules.
 */
package com.fendenix.bibi

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment

/** A React context with a live instance whose JavaScript only records the device events sent to it. */
class LiveJs : BridgeReactContext(RuntimeEnvironment.getApplication()) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  override fun hasActiveReactInstance() = true

  /**
   * Every JS module is a proxy whose calls record their first two arguments: for device events,
   * the event name and its data.
   */
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
      events.add(args[0] as String to args[1])
      // Returns null because the emit methods return nothing.
      null
    })
}
