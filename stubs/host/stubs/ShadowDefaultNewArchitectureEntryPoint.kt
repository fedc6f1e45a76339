// Stand-in for React Native's new-architecture loader: DefaultNewArchitectureEntryPoint.load()
// loads Android-native libraries (react_featureflagsjni), which can't load on the JVM. Here the
// feature flags go on React Native's JVM accessor, with the overrides load() applies for the
// release level, so the app takes the new-architecture path as on a device.
package stubs

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DefaultNewArchitectureEntryPoint::class)
class ShadowDefaultNewArchitectureEntryPoint {
  companion object {
    @JvmStatic @Implementation
    fun load() {
      ReactNativeFeatureFlagsForTests.setUp()
      ReactNativeFeatureFlags.override(
        when (DefaultNewArchitectureEntryPoint.releaseLevel) {
          ReleaseLevel.EXPERIMENTAL -> ReactNativeFeatureFlagsOverrides_RNOSS_Experimental_Android()
          ReleaseLevel.CANARY -> ReactNativeFeatureFlagsOverrides_RNOSS_Canary_Android()
          ReleaseLevel.STABLE -> ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android()
        })
    }
  }
}
