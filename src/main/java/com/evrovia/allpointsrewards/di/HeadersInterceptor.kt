/*
 * Interceptor that copies a fixed map of headers onto every request before passing it down the
 * OkHttp chain.
 */
package com.evrovia.allpointsrewards.di

import okhttp3.Interceptor
import okhttp3.Response

class HeadersInterceptor(private val headers: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        // addHeader appends, so a same-named header already on the request is kept too.
        headers.forEach { (k, v) -> request.addHeader(k, v) }
        return chain.proceed(request.build())
    }
}
