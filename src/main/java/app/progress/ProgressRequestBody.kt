/*
 * Wraps a request body so that writing it reports upload progress, routing the wrapped body's
 * bytes through a CountingSink that notifies the listener after each write.
 */
package app.progress

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : RequestBody() {
    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val countingSink = CountingSink(sink, this, progressListener)
        val bufferedSink: BufferedSink = countingSink.buffer()

        requestBody.writeTo(bufferedSink)

        // Flushing pushes bytes still held in the buffer down to CountingSink, so the last chunk
        // is written and counted.
        bufferedSink.flush()
    }
}
