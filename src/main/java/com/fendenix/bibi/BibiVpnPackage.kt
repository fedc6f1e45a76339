/*
 * Registers the app's native modules with React Native: each call to createNativeModules builds
 * six new module instances bound to the given context, and no custom view managers are supplied.
 */
package com.fendenix.bibi

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BibiVpnPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(
            BibiTunnelModule(reactContext),
            BibiEd25519Module(reactContext),
            BibiDeviceKeysModule(reactContext),
            BibiNetworkModule(reactContext),
            BibiHttpModule(reactContext),
            BibiPushModule(reactContext),
        )

    /**
     * An empty list means this package adds no native UI components.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
