/*
 * Robolectric tests of what the application sets up at start: the React Native release level, the
 * HTTP client factory, the packages handed to the React host, and how MainActivity shows the React
 * surface and picks its orientation. Each test reads its state from the running MainApplication,
 * so the tests only hold if Robolectric starts that class as the application.
 */
package com.fendenix

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.ViewGroup
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.runtime.ReactSurfaceView
import com.facebook.react.shell.MainReactPackage
import com.fendenix.bibi.BibiVpnPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * This is a getter, so each use reads the application that Robolectric created for the current
   * test.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun startSetsReleaseLevelAndReactNativesHttpClient() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // OkHttp clients have no ping interval by default, so 5,000 ms shows that clients now come
    // from the app's own factory.
    assertEquals(5_000, OkHttpClientProvider.createClient(app).pingIntervalMillis)
  }

  @Test
  @OptIn(UnstableReactNativeAPI::class)
  fun reactHostGetsTheLinkedPackagesAndBibiVpnPackage() {
    // The delegate is read by reflection from the private reactHostDelegate field. The assertion
    // fixes both the list of packages and their order.
    val delegate = ReflectionHelpers.getField<DefaultReactHostDelegate>(app.reactHost, "reactHostDelegate")
    assertEquals(listOf(MainReactPackage::class.java, BibiVpnPackage::class.java), delegate.reactPackages.map { it.javaClass })
  }

  @Test
  fun mainActivityShowsTheReactSurfaceInPortraitOrOnTelevisionInLandscape() {
    val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(phone.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is ReactSurfaceView)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, phone.requestedOrientation)
    phone.invokeDefaultOnBackPressed()
    assertTrue(phone.isFinishing)

    // The UI mode is switched before the second activity is built, so that activity sees
    // television mode while it is set up.
    shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    val tv = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tv.requestedOrientation)
  }
}
