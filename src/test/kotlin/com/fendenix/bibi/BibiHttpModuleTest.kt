/*
 * Drives BibiHttpModule.request against a local JDK HttpServer and reads the results through
 * JsPromise. The /echo handler reflects what arrived, so the reply body shows the method, the
 * encoding and the body text. The /slow handler holds the request open on two latches, so a cancel
 * can be tested while the exchange is still in flight.
 */
package com.fendenix.bibi

import stubs.JsPromise
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibiHttpModuleTest {
  /**
   * Port 0 lets the system pick a free port, which is read back through port.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val port get() = server.address.port
  /**
   * slowArrived tells the test that /slow has started, so cancel never runs before the request
   * exists. slowRelease keeps the handler waiting for up to 5 s.
   */
  private val slowArrived = CountDownLatch(1)
  private val slowRelease = CountDownLatch(1)
  private val module = Js.module<BibiHttpModule>()

  init {
    // /echo answers 201 with what arrived: method, Content-Encoding, whether the body was gzip, and the body text.
    server.createContext("/echo") { exchange ->
      val raw = exchange.requestBody.readBytes()
      // The bytes 0x1f 0x8b are the gzip magic bytes.
      val gzip = raw.size > 2 && raw[0] == 0x1f.toByte() && raw[1] == 0x8b.toByte()
      val text = if (gzip) GZIPInputStream(raw.inputStream()).readBytes().decodeToString() else raw.decodeToString()
      // getFirst gives null when the header is absent, and that shows up as "null" in the reply.
      val reply = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Content-Encoding")} $gzip $text".toByteArray()
      exchange.responseHeaders.add("X-Reply", "Yes")
      exchange.sendResponseHeaders(201, reply.size.toLong())
      exchange.responseBody.use { it.write(reply) }
    }
    server.createContext("/slow") { exchange ->
      slowArrived.countDown()
      slowRelease.await(5, TimeUnit.SECONDS)
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    }
    server.start()
  }

  @After
  fun stopServer() {
    // Releasing the latch first frees any handler still waiting in /slow before the server stops.
    slowRelease.countDown()
    server.stop(0)
  }

  private fun request(id: String, method: String, url: String, body: String? = null, gzip: Boolean = false, connectAddress: String? = null) =
    JsPromise().also {
      val headers = if (gzip) JavaOnlyMap.of("Content-Encoding", "gzip") else JavaOnlyMap()
      // The timeouts are passed as doubles, because numbers come from JavaScript that way.
      module.request(id, method, url, headers, body, 5_000.0, 5_000.0, 10_000.0, connectAddress, it.promise)
    }

  @Test
  fun requestAnswersWithStatusBodyAndLowerCaseHeaders() {
    val reply = request("r1", "POST", "http://127.0.0.1:$port/echo", "тело").await().map
    assertEquals(201, reply.getInt("status"))
    assertEquals("POST null false тело", reply.getString("body"))
    // The reply header X-Reply comes back under its lower-case name.
    assertEquals("Yes", reply.getMap("headers")!!.getString("x-reply"))
    assertEquals(1, JsPromise().also { module.reset("network", it.promise) }.await().value)
    // reset resolves with 1, and the next reply carries generation 1.
    assertEquals(1, request("r6", "GET", "http://127.0.0.1:$port/echo").await().map.getInt("generation"))
  }

  @Test
  fun gzipBodiesArriveCompressed() {
    val reply = request("r2", "PUT", "http://127.0.0.1:$port/echo", "сжатое тело", gzip = true).await().map
    assertEquals("PUT gzip true сжатое тело", reply.getString("body"))
  }

  @Test
  fun connectAddressPinsTheHostName() {
    // A name under the reserved .invalid domain never resolves, so a 201 shows that the connection
    // went to connectAddress.
    val reply = request("r3", "GET", "http://bibi.invalid:$port/echo", connectAddress = "127.0.0.1").await().map
    assertEquals(201, reply.getInt("status"))
  }

  @Test
  fun refusedMethodAndCancelReject() {
    // The lower-case method "get" is refused as a bad request.
    assertEquals("E_HTTP_BAD_REQUEST", request("r4", "get", "http://127.0.0.1:$port/echo").await().code)
    val slow = request("r5", "GET", "http://127.0.0.1:$port/slow")
    slowArrived.await(5, TimeUnit.SECONDS)
    module.cancel("r5")
    assertEquals("E_HTTP_CANCELLED", slow.await().code)
  }
}
