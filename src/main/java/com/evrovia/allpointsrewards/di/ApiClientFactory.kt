/*
 * Builds the HTTP stack for one API base URL. Call createHttpClient first, then pass its client to
 * createRetrofit; the resulting Retrofit sends every call through that client's pinning, timeout
 * and header settings.
 */
package com.evrovia.allpointsrewards.di

import com.evrovia.riiser.BuildConfig
import com.evrovia.allpointsrewards.view.nullIfEmpty
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit

class ApiClientFactory @JvmOverloads constructor(
        private val baseUrl: String,
        private val timeoutSeconds: Long,
        private val defaultHeaders: Map<String, String>? = null
) {
    fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        // The API certificate is pinned in release builds only.
        val certificatePinner = CertificatePinner.Builder().apply {
            // In other build types the pinner is built with no pins and so checks nothing.
            if (BuildConfig.BUILD_TYPE == "release") {
                add("*.loyaltyhub.example",
                        "sha256/v8CRdRFw08PbGVuNGd7P1C3NNQoJ98JB5NmWMGUloM8=")
            }
        }.build()

        builder.certificatePinner(certificatePinner)
        // Only the read timeout is configured; connect and write timeouts keep OkHttp's defaults.
        builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS)

        val headers = defaultHeaders?.nullIfEmpty()
        // No interceptor is added when there are no default headers.
        if (headers != null) builder.addInterceptor(HeadersInterceptor(headers))

        return builder.build()
    }

    fun createRetrofit(okHttpClient: OkHttpClient): Retrofit {
        // Retrofit tries converters in the order they are added, so String and primitive bodies
        // reach the scalars converter before Gson, which would accept any type.
        return Retrofit.Builder()
                .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .build()
    }
}
