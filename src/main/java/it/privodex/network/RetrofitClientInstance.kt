/*
 * Builds the Retrofit client that turns GetData into a working service, with Gson parsing,
 * 60-second read and connect timeouts and two OkHttp interceptors.
 */
package it.privodex.network

import it.privodex.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientInstance {
    private var retrofit: Retrofit? = null

    /**
     * Each call builds a fresh client and overwrites retrofit, and apiService calls this on every
     * read, so no instance is shared between reads.
     */
    fun getRetrofitInstance(): Retrofit {
        // Bodies and URLs carry tokens, so they are logged only in a debug build
        val logging = HttpLoggingInterceptor()
            .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)

        // Interceptors run in the order they are added, so the logger sees the request before
        // AuthHeaderInterceptor adds its headers.
        retrofit = Retrofit.Builder()
            .baseUrl("https://www.hub-service.example/api/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .addInterceptor(AuthHeaderInterceptor())
                    .build()
            )
            .build()
        return retrofit!!
    }

    val apiService: GetData
        get() = getRetrofitInstance().create(GetData::class.java)
}
