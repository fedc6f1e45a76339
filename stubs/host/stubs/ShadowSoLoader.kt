// Stand-in for React Native's native loader (SoLoader): its libraries are Android-native binaries
// that can't load on the JVM, so under Robolectric initialising it loads nothing, and the
// NativeLoader behind fbjni's classes answers every library as loaded.
package stubs

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * init ignores its context and mapping, and the delegate is installed only if NativeLoader has
 * none yet.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping) {
      NativeLoader.initIfUninitialized(object : NativeLoaderDelegate {
        override fun loadLibrary(shortName: String, flags: Int) = true
        override fun getLibraryPath(libName: String): String? = null
        override fun getSoSourcesVersion() = 0
      })
    }
  }
}
