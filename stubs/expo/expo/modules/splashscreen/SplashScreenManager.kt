// Stand-in for expo-splash-screen's SplashScreenManager. This build has no splash screen, so
// there is nothing to register.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) {}
}
