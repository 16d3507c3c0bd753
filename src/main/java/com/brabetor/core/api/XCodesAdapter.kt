/*
 * Builds the Retrofit client for a panel. An OkHttp interceptor may append the account credentials
 * to every request URL and reports failed HTTP answers. Retrofit then turns the XCodesApi methods
 * into calls whose JSON Gson parses and RxJava 2 delivers.
 */
package com.brabetor.core.api

import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object XCodesAdapter {
    /**
     * A panel API at baseUrl. Every request gets the username and password query parameters,
     * unless flag is true: then the requests carry their own credentials (the login call).
     * A non-successful HTTP answer is handed to errorHandler, on OkHttp's thread.
     */
    fun create(
        baseUrl: String,
        username: String,
        password: String,
        flag: Boolean = false,
        errorHandler: ((Response) -> Unit)? = null
    ): XCodesApi {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            var request = chain.request()
            // The login call's URL already holds credentials, so adding them here would duplicate
            // the parameters.
            if (!flag) {
                val url = request.url().newBuilder()
                    .addQueryParameter("username", username)
                    .addQueryParameter("password", password)
                    .build()
                request = request.newBuilder().url(url).build()
            }
            // The handler only observes the failure; the response still goes on to Retrofit, so
            // the caller's stream sees the error as well.
            chain.proceed(request).also { if (!it.isSuccessful) errorHandler?.invoke(it) }
        }.build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(XCodesApi::class.java)
    }
}
