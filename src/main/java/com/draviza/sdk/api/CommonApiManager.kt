/*
 * Runs SDK server requests: `retrofit(manager) { setApi(...); onSuccess {...}; onFailed {...} }` executes
 * the call on the IO dispatcher and hands the answer to the callbacks on the main thread.
 */
package com.draviza.sdk.api

import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.SharePrefUtil
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CommonApiManager {
    // Every request carries the device id and the current access token (else the stored one).
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            HttpHeader.getDevUniqueId()?.let { request.header("deviceId", it) }
            val token = HttpHeader.getAccessToken()?.takeIf { it.isNotEmpty() }
                ?: SharePrefUtil.readObject(ContextUtil.getContext(), "sp_current_access_token") as? String
            token?.let { request.header("accessToken", it) }
            chain.proceed(request.build())
        }.build()
    }

    val service: CommonApiService by lazy { create(R.string.bbg_common_url, CommonApiService::class.java) }

    internal fun <S> create(urlId: Int, type: Class<S>): S = Retrofit.Builder()
        .baseUrl(ContextUtil.getContext().getString(urlId))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(type)

    /**
     * A refused answer (code != 0) and a network or HTTP error reach both onFailed forms: the code
     * (-1 without an answer, else the HTTP status) with the message, and a Throwable with that message.
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun retrofit(manager: Any, block: RetrofitCoroutineDsl<ResponseData>.() -> Unit) {
        val dsl = RetrofitCoroutineDsl<ResponseData>().apply(block)
        val call = dsl.api ?: return
        GlobalScope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) { runCatching { call.execute() } }
            val response = result.getOrElse { return@launch dsl.deliverFailure(-1, it) }
            val body = response.body()
            when {
                body == null -> dsl.deliverFailure(response.code(), HttpException(response))
                body.code != 0 -> dsl.deliverFailure(body.code, Exception(body.message))
                else -> dsl.deliverSuccess(body)
            }
        }
    }
}
