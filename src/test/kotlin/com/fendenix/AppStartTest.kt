package com.fendenix

import O6.h_2
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage
import com.fendenix.bibi.BibiVpnPackage
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startSetsReleaseLevelAndReactNativesHttpClient() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(5_000, OkHttpClientProvider.createClient(app).pingIntervalMillis)
  }

  @Test
  @Config(shadows = [HostRecorder::class])
  fun reactHostGetsTheLinkedPackagesAndBibiVpnPackage() {
    app.reactHost
    assertEquals(listOf(MainReactPackage::class.java, BibiVpnPackage::class.java), HostRecorder.packages.map { it.javaClass })
  }

  /** Records the packages the app hands to the React host; the host itself needs React Native's native runtime. */
  @Implements(h_2::class)
  class HostRecorder {
    companion object {
      var packages: List<ReactPackage> = emptyList()

      @JvmStatic @Implementation
      fun b(context: Context, packages: List<ReactPackage>): ReactHost {
        this.packages = packages
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReactHost::class.java)) { _, _, _ -> null } as ReactHost
      }
    }
  }
}
