/*
 * The SDK server's endpoints, as Retrofit services under the bbg_v3_url, bbg_common_url and
 * bbg_faq_url settings. Every answer is a ResponseData envelope.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL. That base URL must
 * end in "/", or Retrofit rejects it.
 */
interface V3ApiService {
    @POST("login")
    fun v3login(@Body body: JsonElement): Call<ResponseData>

    @GET("accounts")
    fun v3findAccount(): Call<ResponseData>

    /**
     * {openType} is filled from the openType argument and URL-encoded by Retrofit. For example,
     * openType "abc" posts to "inheritances/abc", and the bind and unbind paths below work the
     * same way.
     */
    @POST("inheritances/{openType}")
    fun v3inheritancesAccount(@Path("openType") openType: String, @Body body: JsonElement): Call<ResponseData>

    @POST("bind/{openType}")
    fun v3BindAccount(@Path("openType") openType: String, @Body body: JsonElement): Call<ResponseData>

    @POST("unbind/{openType}")
    fun v3UnBindAccount(@Path("openType") openType: String, @Body body: JsonElement): Call<ResponseData>

    @GET("binding")
    fun v3bindingStatus(): Call<ResponseData>
}

/**
 * These endpoints sit under bbg_common_url, which CommonApiManager.service uses as its base.
 */
interface CommonApiService {
    @POST("guest/uuid")
    fun guestLogin(@Body body: JsonElement): Call<ResponseData>

    @POST("role")
    fun uploadRole(@Body body: JsonElement): Call<ResponseData>

    @POST("pay/verify")
    fun verifyPurchase(@Body body: JsonElement): Call<ResponseData>

    /**
     * Retrofit leaves a null roleId out of the query string, so only type is sent.
     */
    @GET("promotion/status")
    fun promotionStatus(@Query("type") type: String, @Query("roleId") roleId: String?): Call<ResponseData>
}

interface FaqApiService {
    /**
     * A null roleId is left out of the query string, so the request lists questions without a role
     * filter.
     */
    @GET("questions")
    fun questions(@Query("roleId") roleId: String?): Call<ResponseData>

    @POST("questions")
    fun ask(@Body body: JsonElement): Call<ResponseData>

    @POST("questions/{id}/messages")
    fun chat(@Path("id") id: String, @Body body: JsonElement): Call<ResponseData>

    /**
     * A DELETE with no body: the question id in the path is all the server receives.
     */
    @DELETE("questions/{id}")
    fun remove(@Path("id") id: String): Call<ResponseData>
}
