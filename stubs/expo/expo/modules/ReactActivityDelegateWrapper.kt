// Stand-in for Expo's ReactActivityDelegateWrapper. With no Expo packages to hook in, it is a
// React Native delegate for the wrapped delegate's component, with the new architecture flag it
// is given.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun isFabricEnabled(): Boolean = isNewArchitectureEnabled
}
