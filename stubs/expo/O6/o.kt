// Stand-in for Expo's ReactActivityDelegateWrapper, under the shortened name the app uses (O6.o).
// With no Expo packages to hook in, it is a React Native delegate for the wrapped delegate's
// component, with the new architecture flag it is given.
package O6

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class o(
  activity: ReactActivity,
  private val isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun isFabricEnabled(): Boolean = isNewArchitectureEnabled
}
