package app.progress

import okhttp3.RequestBody
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

// Reports the running total of written bytes against the body's content length.
internal class CountingSink(
    sink: Sink,
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) :
    ForwardingSink(sink) {
    private var bytesWritten: Long = 0

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        // Counted only after super.write returns, so a write that throws is never reported as
        // progress.
        bytesWritten += byteCount
        progressListener.onProgress(bytesWritten, requestBody.contentLength())
    }
}
