/*
 * Checks that the package registers exactly these six native modules by name, none missing and
 * none extra.
 */
package com.fendenix.bibi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibiVpnPackageTest {
  @Test
  fun givesReactNativeTheSixModules() {
    assertEquals(
      setOf("BibiTunnel", "BibiEd25519", "BibiDeviceKeys", "BibiNetwork", "BibiHttp", "BibiPush"),
      Js.modules().keys,
    )
  }
}
