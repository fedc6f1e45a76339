package app.progress

import da.C_2
import sa.D_2
import sa.h_2

// Reports the running total of written bytes against the body's content length.
internal class CountingSink(
    sink: D_2,
    private val requestBody: C_2,
    private val progressListener: ProgressListener
) :
    sa.m_2(sink) {
    private var bytesWritten: Long = 0

    override fun write(source: h_2, byteCount: Long) {
        super.write(source, byteCount)
        // Counted only after super.write returns, so a write that throws is never reported as
        // progress.
        bytesWritten += byteCount
        progressListener.onProgress(bytesWritten, requestBody.a())
    }
}
