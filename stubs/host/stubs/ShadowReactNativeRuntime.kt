// Stand-in for React Native's Android-native runtime (Hermes and the JS instance behind a
// surface): with com.facebook.react and com.facebook.jni instrumented (robolectric.properties)
// their JNI methods do nothing; Hermes gets an empty native handle, and a surface starts
// without a JS instance, as the JS bundle is not part of this repository.
package stubs

import com.facebook.jni.HybridData
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.ReactSurfaceImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.runtime.internal.bolts.Task
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation
    fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
  }
}

@Implements(ReactHostImpl::class)
class ShadowReactHostImpl {
  @Implementation @JvmName("startSurface\$ReactAndroid_release")
  fun startSurface(surface: ReactSurfaceImpl): TaskInterface<Void> = Task.forResult(null)
}
