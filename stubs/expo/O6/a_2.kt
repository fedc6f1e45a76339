// Stand-in for Expo's ApplicationLifecycleDispatcher, under the shortened names the app calls:
// O6.a_2.b = onApplicationCreate, O6.a_2.c = onConfigurationChanged. No Expo packages are
// installed here, so there is no listener to notify.
package O6

import android.app.Application
import android.content.res.Configuration

object a_2 {
  @JvmStatic
  fun b(application: Application) {}

  @JvmStatic
  fun c(application: Application, newConfig: Configuration) {}
}
