/*
 * Checks that ProgressRequestBody passes every byte of a wrapped 20,000-byte body to the sink and
 * reports progress against the full length, ending at 20,000 of 20,000.
 */
package app.progress

import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressRequestBodyTest {
  @Test
  fun reportsBytesWrittenAgainstTheContentLength() {
    val reports = ArrayList<Pair<Long, Long>>()
    val body = ProgressRequestBody(ByteArray(20_000).toRequestBody(), object : ProgressListener {
      override fun onProgress(bytesWritten: Long, contentLength: Long) {
        reports += bytesWritten to contentLength
      }
    })
    val sink = Buffer()
    body.writeTo(sink)

    assertEquals(20_000L, sink.size)
    assertEquals(20_000L to 20_000L, reports.last())
    // More than one report shows that progress arrives while the body is written, not only once at
    // the end.
    assertEquals(true, reports.size > 1)
  }
}
