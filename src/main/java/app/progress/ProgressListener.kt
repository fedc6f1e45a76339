/*
 * One-method callback contract for progress updates; the caller decides when and how often to call
 * it.
 */
package app.progress

// Receives the running total of bytes written against the body's content length.
interface ProgressListener {
    fun onProgress(bytesWritten: Long, contentLength: Long)
}
