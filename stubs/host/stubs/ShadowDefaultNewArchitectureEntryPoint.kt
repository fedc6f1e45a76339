// Stand-in for React Native's new-architecture loader: DefaultNewArchitectureEntryPoint.load()
// loads Android-native libraries (react_featureflagsjni), which can't load on the JVM.
package stubs

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowDefaultNewArchitectureEntryPoint {
  companion object {
    @JvmStatic @Implementation
    fun load() {}
  }
}
