/*
 * Supplies React Native's network module with OkHttp clients built from the provider's default
 * builder, with two changes: an HTTP/2 ping every 5 seconds and a dedicated connection pool. The
 * install() method registers the factory with OkHttpClientProvider, and clients the provider
 * creates afterwards come from createNewNetworkModuleClient().
 */
package com.fendenix.bibi

import android.content.Context
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// Клиент сетевого модуля с HTTP/2 PING каждые 5 с и собственным
// пулом соединений.
class BibiHttpClient(private val context: Context) : OkHttpClientFactory {

    override fun createNewNetworkModuleClient(): OkHttpClient {
        return OkHttpClientProvider.createClientBuilder(context)
            .pingInterval(PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
            .connectionPool(
                ConnectionPool(
                    maxIdleConnections = MAX_IDLE_CONNECTIONS,
                    keepAliveDuration = KEEP_ALIVE_SECONDS,
                    timeUnit = TimeUnit.SECONDS
                )
            )
            .build()
    }

    companion object {
        private const val PING_INTERVAL_SECONDS = 5L
        private const val KEEP_ALIVE_SECONDS = 60L
        /**
         * The pool keeps up to 5 idle connections, each for at most 60 seconds.
         */
        private const val MAX_IDLE_CONNECTIONS = 5

        @JvmStatic
        fun install(context: Context) {
            // The application context is stored, so the factory does not keep an Activity alive.
            OkHttpClientProvider.setOkHttpClientFactory(BibiHttpClient(context.applicationContext))
        }
    }
}
