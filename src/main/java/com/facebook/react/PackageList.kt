/*
 * Supplies the React package list: every read of packages builds a new list holding a new
 * MainReactPackage.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * Autolinked packages, as React Native's build generates this class: no npm package with native
 * code is linked, so the list holds React Native's own MainReactPackage.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
