/*
 * Runs asynchronous HTTP calls through OkHttp and tracks each one under a caller-supplied id until
 * its callback finishes. send validates the input, gzips the body when asked, and builds the
 * Request. It then derives a per-call client from the shared client of the current generation,
 * adding that call's timeouts and an optional pinned DNS, registers an Entry under the lock, and
 * enqueues the call. reset starts a new generation and parks the old client in retired until that
 * generation's calls finish. cancel and cancelAll record a reason on the entry before cancelling,
 * so classify reports that reason instead of the IOException OkHttp raises.
 */
package com.fendenix.bibi

import android.os.Build
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

/**
 * Сетевой движок на OkHttp.
 *
 * Слои таймаутов:
 *  - [Timeouts.connectMs] – на подключение;
 *  - [Timeouts.idleMs] – простой чтения/записи: сколько ждём следующего
 *    байта;
 *  - [Timeouts.totalMs] – потолок всего вызова (call timeout).
 */
class BibiHttpEngine(
    private val baseBuilder: () -> OkHttpClient.Builder = { OkHttpClient.Builder() },
) {

    /** Ошибка вызова: [code] – одна из констант движка или причина отмены. */
    class Failure(val code: String, message: String) : Exception(message)

    /**
     * Ответ HTTP-уровня: статус, тело, поколение движка, в котором
     * был запущен вызов, и все заголовки ответа (ключ в нижнем регистре,
     * повторные значения склеены через «, »).
     */
    data class Result(
        val status: Int,
        val body: String,
        val generation: Int,
        val headers: Map<String, String> = emptyMap(),
    )

    /** Получатель итога вызова. */
    interface Listener {
        fun onResult(result: Result)
        /**
         * For validation failures, send calls this directly on the caller's thread before anything
         * is enqueued; all other results arrive on OkHttp's callback threads.
         */
        fun onFailure(failure: Failure)
    }

    /** Таймауты одного вызова, мс. */
    data class Timeouts(val connectMs: Long, val idleMs: Long, val totalMs: Long)

    /** Текущее поколение транспорта. */
    val currentGeneration: Int
        get() = synchronized(lock) { generation }

    /** Число зарегистрированных вызовов. */
    val inFlightCount: Int
        get() = synchronized(lock) { entries.size }

    // generation is the value current when the call was registered. reason is volatile because
    // cancel and cancelAll write it from caller threads while classify reads it on the callback
    // thread.
    private class Entry(val call: Call, val generation: Int) {
        @Volatile var reason: String? = null
    }

    // Guards entries, retired, generation, client and doorDnsCache; network work and listener
    // calls happen outside it.
    private val lock = Any()
    private val entries = HashMap<String, Entry>()
    // Holds a previous generation's client only while calls from that generation are still
    // registered, so complete can evict its pool once the last of them ends.
    private val retired = HashMap<Int, OkHttpClient>()
    private var generation = 0
    // A null here makes current() build a fresh client on the next send.
    private var client: OkHttpClient? = null

    // Запасная дверь: «хост|адрес» -> Dns. Для одной пары всегда тот же объект.
    private val doorDnsCache = HashMap<String, Dns>()

    /**
     * User-Agent: версия приложения, Android и производитель/модель
     * устройства (только печатные ASCII-символы, не длиннее 64).
     */
    private val USER_AGENT: String by lazy {
        // The filter removes non-ASCII characters before the cut, so a model name with Cyrillic
        // letters loses those letters and then keeps at most 64 characters.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"
            .filter { it.code in 0x20..0x7e }
            .take(64)
        "BiBiVPN/163 (Android ${Build.VERSION.RELEASE}; " +
            "sdk ${Build.VERSION.SDK_INT}; $model)"
    }

    /**
     * Новое поколение: клиент будет создан заново при следующем вызове.
     * Пул старого клиента очищается; сам клиент хранится, пока живы его вызовы.
     */
    fun reset(): Int {
        // Example: generation 3 with two gen-3 calls in flight becomes 4, the old client goes to
        // retired[3], and 4 is returned. With no gen-3 calls the client is not kept and only its
        // pool is evicted.
        val (next, old) = synchronized(lock) {
            val previous = generation
            generation += 1
            val old = client
            client = null
            if (old != null && entries.values.any { it.generation == previous }) {
                retired[previous] = old
            }
            generation to old
        }
        // Runs outside the lock; evictAll closes only idle connections, so calls still running on
        // the old client keep theirs.
        old?.connectionPool?.evictAll()
        return next
    }

    /** Отменить конкретный запрос – слушатель получит Failure с причиной отмены. */
    fun cancel(id: String) {
        // An unknown id, or one already removed by complete, is ignored.
        val entry = synchronized(lock) { entries[id] } ?: return
        // Первая причина отмены выигрывает.
        if (entry.reason == null) entry.reason = CANCELLED
        // The call's onFailure callback then runs, and classify reports the stored reason.
        entry.call.cancel()
    }

    /** Отменить все запросы с указанной причиной. */
    fun cancelAll(reason: String) {
        // The snapshot lets cancel run outside the lock; calls registered after it are not
        // cancelled.
        val snapshot = synchronized(lock) { entries.values.toList() }
        snapshot.forEach {
            if (it.reason == null) it.reason = reason
            it.call.cancel()
        }
    }

    /**
     * Выполнить запрос асинхронно; итог приходит в [listener].
     *
     * Таймауты применяются к клиенту ЭТОГО вызова (newBuilder от общего
     * клиента).
     *
     * @param connectAddress IPv4-адрес запасной двери для хоста запроса.
     *        null – обычный DNS.
     */
    @Throws(IOException::class)
    fun send(
        id: String,
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        timeouts: Timeouts,
        listener: Listener,
        connectAddress: String? = null,
    ) {
        // Compression happens only when the caller's headers include Content-Encoding: gzip;
        // buildRequest forwards that header unchanged.
        val gzipBody = if (body != null && wantsGzip(headers)) gzip(body) else null
        // The limit applies to the compressed size: a 200 KB JSON body that compresses to 30 KB is
        // accepted.
        if (gzipBody != null && gzipBody.size > GZIP_MAX_BYTES) {
            listener.onFailure(
                Failure(BAD_REQUEST, "сжатое тело больше 64 КБ"),
            )
            return
        }
        // null covers an unknown method, an unparsable URL, an invalid header, or a body that
        // OkHttp rejects for the method.
        val request = buildRequest(method, url, headers, body, gzipBody) ?: run {
            listener.onFailure(Failure(BAD_REQUEST, "метод или адрес"))
            return
        }

            // If doorDns returns null for the address, the send fails with BAD_REQUEST before any
            // call is registered.
            val door = connectAddress?.let { tmpl ->
                doorDns(request.url.host, tmpl) ?: run {
                    listener.onFailure(
                        Failure(BAD_REQUEST, "адрес запасной двери")
                    )
                    return
                }
            }

            val entry = synchronized(lock) {
                // An id is rejected only while its earlier call is still registered; after
                // complete removes it, the id can be reused.
                if (entries.containsKey(id)) return@synchronized null
                // newBuilder shares the base client's connection pool and dispatcher.
                // coerceAtLeast stops a zero or negative value from reaching OkHttp, where 0 means
                // no timeout; such values become 1 ms.
                val newClient = current().newBuilder()
                    .let { builder -> door?.let { builder.dns(it) } ?: builder }
                    .connectTimeout(timeouts.connectMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                    .readTimeout(timeouts.idleMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                    .writeTimeout(timeouts.idleMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                    .callTimeout(timeouts.totalMs.coerceAtLeast(1), TimeUnit.MILLISECONDS)
                    .build()
                val call = newClient.newCall(request)
                // generation is read under the same lock as current(), so the Entry matches the
                // client the call was built from.
                Entry(call, generation).also { entries[id] = it }
            }
            if (entry == null) {
                listener.onFailure(Failure(BAD_REQUEST, "повтор идентификатора"))
                return
            }
            entry.call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    complete(id, entry)
                    listener.onFailure(classify(entry, call, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = try {
                        // The body is read inside use so the response is always closed. A read
                        // error takes the IOException path and is reported like a transport
                        // failure.
                        response.use { resp ->
                            // Все заголовки, ключ в нижнем регистре.
                            val all = resp.headers.names().associate { name ->
                                name.lowercase() to resp.headers.values(name).joinToString(", ")
                            }
                            Result(
                                status = resp.code,
                                body = resp.body?.string() ?: "",
                                generation = entry.generation,
                                headers = all,
                            )
                        }
                    } catch (e: IOException) {
                        complete(id, entry)
                        listener.onFailure(classify(entry, call, e))
                        return
                    }
                    // complete runs before the listener, so inFlightCount no longer counts this
                    // call when onResult is called.
                    complete(id, entry)
                    listener.onResult(result)
                }
            })
    }

    private fun complete(id: String, entry: Entry) {
        val stale = synchronized(lock) {
            // The identity check keeps a finished call from removing a newer registration that
            // reused its id.
            if (entries[id] === entry) entries.remove(id)
            // Example: an entry from generation 2 finishes while the generation is 3 and no other
            // gen-2 calls remain. retired[2] is removed and its pool evicted outside the lock; an
            // entry from the current generation releases nothing.
            if (entry.generation != generation &&
                entries.values.none { it.generation == entry.generation }
            ) {
                retired.remove(entry.generation)
            } else {
                null
            }
        }
        stale?.connectionPool?.evictAll()
    }

    /** Код и текст ошибки: сначала причина отмены, затем таймауты, отмена, сеть. */
    private fun classify(entry: Entry, call: Call, e: IOException): Failure {
        // A recorded reason wins, so cancelAll(BACKGROUND_EXPIRED) is reported with that code and
        // text rather than as a timeout or network error.
        entry.reason?.let { return Failure(it, it) }
        return when {
            // Таймаут сокета.
            e is SocketTimeoutException -> Failure(
                TIMEOUT, "таймаут сокета",
            )
            // Потолок всего вызова.
            e is InterruptedIOException && e.message == "timeout" -> Failure(
                TIMEOUT, "таймаут вызова",
            )
            call.isCanceled() -> Failure(CANCELLED, "отменён")
            else -> Failure(NETWORK, failureText(e))
        }
    }

    // Writes client, so callers must hold the lock, as send does. Every generation's client sends
    // no cookies, uses no cache, and does not retry failed connections.
    private fun current(): OkHttpClient = client ?: baseBuilder()
        .connectionPool(ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS))
        .cookieJar(CookieJar.NO_COOKIES)
        .pingInterval(PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(true)
        .cache(null)
        .build().also { client = it }

    /**
     * Единый [Dns] для пары хост/адрес запасной двери: хост запроса
     * разрешается в заданный адрес, остальные – системным DNS.
     */
    private fun doorDns(host: String, address: String): Dns? {
        val ip = parseIPv4(address) ?: return null
        val key = "$host|$address"
        return synchronized(lock) {
            // One Dns object per host and address pair is kept. OkHttp compares the Dns when
            // reusing pooled connections, so repeated sends through the same door can share
            // connections.
            doorDnsCache.getOrPut(key) {
                // getByAddress attaches the host name to the IP without any lookup.
                val pinned = listOf<InetAddress>(
                    InetAddress.getByAddress(host, ip),
                )
                object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        if (hostname.equals(host, ignoreCase = true)) pinned
                        else Dns.SYSTEM.lookup(hostname)
                }
            }
        }
    }

    // The value must be exactly gzip, ignoring case; a header like "gzip, br" does not trigger
    // compression.
    private fun wantsGzip(headers: Map<String, String>): Boolean = headers.any { (name, value) ->
        name.equals("Content-Encoding", ignoreCase = true) &&
            value.equals("gzip", ignoreCase = true)
    }

    @Throws(IOException::class)
    private fun gzip(text: String): ByteArray = ByteArrayOutputStream().use { bytes ->
        GZIPOutputStream(bytes).use { stream -> stream.write(text.toByteArray(Charsets.UTF_8)) }
        bytes.toByteArray()
    }

    companion object {
        private const val KEEP_ALIVE_SECONDS = 60L
        private const val MAX_IDLE_CONNECTIONS = 5
        private const val PING_INTERVAL_SECONDS = 5L
        const val CANCELLED = "cancelled"
        const val TIMEOUT = "timeout"
        const val NETWORK = "network"
        const val BACKGROUND_EXPIRED = "background_expired"
        const val BAD_REQUEST = "bad_request"
        /**
         * send compares this limit with the compressed byte count, not the text length.
         */
        const val GZIP_MAX_BYTES = 64 * 1024

        private val METHODS = setOf("GET", "POST", "DELETE", "PUT", "PATCH", "HEAD")
    }

    private fun buildRequest(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        gzipBody: ByteArray? = null,
    ): Request? {
        // The check is case-sensitive, so "get" is rejected.
        if (method !in METHODS) return null
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        return Request.Builder().url(httpUrl).apply {
            try {
                // header() replaces existing values, so a caller's own User-Agent header overrides
                // this default.
                header("User-Agent", USER_AGENT)
                headers.forEach { (name, value) -> header(name, value) }
            } catch (e: IllegalArgumentException) {
                return null
            }
            // Without a Content-Type header the body is typed application/json.
            val contentType = headers.entries.firstOrNull {
                it.key.equals("Content-Type", ignoreCase = true)
            }?.value ?: "application/json"
            val requestBody = when {
                gzipBody != null -> gzipBody.toRequestBody(contentType.toMediaTypeOrNull(), 0, gzipBody.size)
                body != null -> body.toRequestBody(contentType.toMediaTypeOrNull())
                // OkHttp requires a body for POST, PUT and PATCH, so an empty one is supplied. A
                // GET or HEAD with a body makes method() throw, which returns null.
                method == "POST" || method == "PUT" || method == "PATCH" ->
                    ByteArray(0).toRequestBody(null, 0, 0)
                else -> null
            }
            try {
                method(method, requestBody)
            } catch (e: IllegalArgumentException) {
                return null
            }
        }.build()
    }
}
