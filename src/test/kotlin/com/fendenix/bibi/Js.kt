/*
 * Builds the package's native modules on a new bridge context each time, keyed by name or picked
 * by type.
 */
package com.fendenix.bibi

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import org.robolectric.RuntimeEnvironment

/** React Native's part: the package's modules on a bridge context, as JS finds them by name. */
object Js {
  fun modules(): Map<String, NativeModule> =
    BibiVpnPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication())).associateBy { it.name }

  /**
   * single fails when the package has no module of type T, or more than one.
   */
  inline fun <reified T : NativeModule> module(): T = modules().values.filterIsInstance<T>().single()
}
