// Stand-in for expo-splash-screen's SplashScreenManager.registerOnActivity, under the shortened
// name the app calls (a8.d_2.k). This build has no splash screen, so there is nothing to register.
package a8

import android.app.Activity

object d_2 {
  @JvmStatic
  fun k(activity: Activity) {}
}
