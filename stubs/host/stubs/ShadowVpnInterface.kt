// Stand-in for the VPN interface, a device: under Robolectric VpnService.Builder can't parse
// addresses and establishes nothing, protect(int) answers false and ParcelFileDescriptor.detachFd
// throws. Here the Builder records what the service asked for and establishes the interface on a
// real descriptor (a temporary file), or gives null while the app isn't prepared, as Android does;
// protect(int) succeeds; the system's lockdown setting is what a test sets; a detached descriptor
// stays open for whoever took it.
package stubs

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

/**
 * The Builder's calls fill its lists, and establish opens a temporary file once the app is
 * prepared, recording this Builder as last; reset clears last and the lockdown flag between tests.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @RealObject lateinit var builder: VpnService.Builder

  val addresses = ArrayList<String>()
  val routes = ArrayList<String>()
  val excludedRoutes = ArrayList<String>()
  val dnsServers = ArrayList<String>()
  val disallowedApps = ArrayList<String>()

  /** The interface established from this Builder. */
  var established: ParcelFileDescriptor? = null

  /**
   * Unlike Android's Builder, which throws IllegalArgumentException on a bad address or prefix
   * length, these store the text unchecked.
   */
  @Implementation
  fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }

  @Implementation
  fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

  @Implementation
  fun excludeRoute(prefix: IpPrefix): VpnService.Builder = builder.also { excludedRoutes += prefix.toString() }

  @Implementation
  fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

  @Implementation
  fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowedApps += packageName }

  @Implementation
  fun establish(): ParcelFileDescriptor? {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
    val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE).also {
      established = it
      last = this
    }
  }

  companion object {
    /** The Builder of the last interface established. */
    @Volatile var last: ShadowVpnBuilder? = null

    @JvmStatic
    fun reset() {
      last = null
      ShadowVpnSystem.lockdown = false
    }
  }
}

@Implements(VpnService::class)
class ShadowVpnSystem : ShadowVpnService() {
  @Implementation
  protected fun protect(socket: Int): Boolean = true

  /** The system's always-on VPN setting "block connections without VPN". */
  @Implementation
  protected fun isLockdownEnabled(): Boolean = lockdown

  companion object {
    @Volatile var lockdown = false
  }
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
  @Implementation
  protected fun detachFd(): Int = fd.also { detached += this }

  companion object {
    private val detached = ArrayList<ShadowTunDescriptor>()
  }
}
