// Stand-in for Expo's ReactNativeHostWrapper.createReactHost. Expo's Android libraries are served
// only as sources that need Expo's Gradle build; with no Expo packages to add, the host is React
// Native's default one.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

object ReactNativeHostWrapper {
  @JvmStatic
  fun createReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    DefaultReactHost.getDefaultReactHost(context, packages)
}
