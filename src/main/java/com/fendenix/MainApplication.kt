/*
 * Starts the app process: on creation it sets the React Native release level, installs the HTTP
 * client, loads React Native and then notifies Expo lifecycle listeners, while the React host is
 * built lazily from the autolinked packages plus BibiVpnPackage. Configuration changes go to the
 * same Expo dispatcher.
 */
package com.fendenix

import android.app.Application

import com.fendenix.bibi.BibiHttpClient
import com.fendenix.bibi.BibiVpnPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  /**
   * Created on first access rather than when the application object is constructed.
   */
  override val reactHost: ReactHost by lazy {
    ReactNativeHostWrapper.createReactHost(
      applicationContext,
      PackageList(this).packages.apply {
        add(BibiVpnPackage())
      },
    )
  }

  override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() gives "STABLE"; if ReleaseLevel has no such name, valueOf throws and
    // STABLE is used anyway.
    val rnReleaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    DefaultNewArchitectureEntryPoint.releaseLevel = rnReleaseLevel
    BibiHttpClient.install(this)
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }
}
