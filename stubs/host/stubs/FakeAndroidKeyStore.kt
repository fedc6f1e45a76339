// Stand-in for the AndroidKeyStore, secure hardware that Robolectric lacks: a JCA provider under
// that name whose KeyGenerator makes AES keys for a KeyGenParameterSpec and whose KeyStore keeps
// them in memory by alias. install() puts it in place before the app asks for it.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class FakeAndroidKeyStore : Provider(NAME, "1.0", "AES keys kept in memory by alias") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", Generator::class.java.name)
  }

  class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException("KeyGenParameterSpec needed")

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException("KeyGenParameterSpec needed")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialised" }
      val size = if (spec.keySize > 0) spec.keySize else 256
      return SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES").also { keys[spec.keystoreAlias] = it }
    }
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }
    override fun engineAliases() = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  companion object {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Puts an empty key store in place, replacing one that an earlier sandbox installed. */
    @JvmStatic
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(FakeAndroidKeyStore())
      keys.clear()
    }
  }
}
