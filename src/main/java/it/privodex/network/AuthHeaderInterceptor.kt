package it.privodex.network

import android.util.Log

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

// Interceptor to deal with the header
class AuthHeaderInterceptor : Interceptor {
    /**
     * addHeader appends rather than replaces, so a Content-Type or Authorization header the
     * request already has is sent alongside these.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Api-key YOUR_API_KEY")
                .build()

        // Headers carry the API key, so only the URL is logged
        Log.d("Request", request.url.toString())
        return chain.proceed(request)
    }
}
