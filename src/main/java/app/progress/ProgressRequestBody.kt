package app.progress

import da.C_2
import da.x_2
import sa.i_2
import sa.s_2

class ProgressRequestBody(
    private val requestBody: C_2,
    private val progressListener: ProgressListener
) : C_2() {
    override fun a(): Long {
        return requestBody.a()
    }

    override fun b(): x_2? {
        return requestBody.b()
    }

    override fun e(sink: i_2) {
        val countingSink = CountingSink(sink, this, progressListener)
        val bufferedSink: i_2 = s_2.c(countingSink)

        requestBody.e(bufferedSink)

        // Flush so bytes still held by the wrapping sink reach CountingSink and the final progress
        // gets reported.
        bufferedSink.flush()
    }
}
