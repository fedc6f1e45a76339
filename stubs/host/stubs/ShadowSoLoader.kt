// Stand-in for React Native's native loader (SoLoader): its libraries are Android-native binaries
// that can't load on the JVM, so under Robolectric initialising it does nothing.
package stubs

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping) {}
  }
}
