// Stand-in for Expo's ReactNativeHostWrapper.createReactHost, under the shortened name the app
// calls (O6.h_2.b). Expo's Android libraries are served only as sources that need Expo's Gradle
// build; with no Expo packages to add, the host is React Native's default one.
package O6

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

object h_2 {
  @JvmStatic
  fun b(context: Context, packages: List<ReactPackage>): ReactHost =
    DefaultReactHost.getDefaultReactHost(context, packages)
}
