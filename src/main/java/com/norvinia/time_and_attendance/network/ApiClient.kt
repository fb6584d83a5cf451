/*
 * Builds Retrofit instances that all share one OkHttp client, so timeouts, connection pool and
 * dispatcher are common to every service built here, whatever its base URL. cancelRequests goes
 * through that shared dispatcher, so it stops calls from every Retrofit instance this object has
 * built.
 */
package com.norvinia.time_and_attendance.network

import com.google.gson.Gson

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {

    /**
     * The logging interceptor is set to NONE, so it logs nothing; connect, write and read each
     * allow up to two minutes.
     */
    private var client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(
            HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE)
        )
        .connectTimeout(2, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .build()

    /**
     * Scalars is registered before Gson, so plain String bodies are handled as text and every
     * other type falls to Gson. Each call makes a new single-thread callback executor. Retrofit
     * rejects a base URL that does not end in '/'.
     */
    fun buildRetrofit(url: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .callbackExecutor(Executors.newSingleThreadExecutor())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client)
            .build()
    }

    /**
     * Cancels every call still queued or running on the shared client.
     */
    fun cancelRequests() {
        client.dispatcher().cancelAll()
    }

}
