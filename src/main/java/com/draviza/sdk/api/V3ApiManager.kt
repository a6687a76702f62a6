/*
 * The account endpoints (login, find account, inheritance, bind, unbind, binding status).
 */
package com.draviza.sdk.api

import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.ResponseData
import retrofit2.Call

object V3ApiManager {
    val service: V3ApiService by lazy { CommonApiManager.create(R.string.bbg_v3_url, V3ApiService::class.java) }
}

fun bindingStatusRequest(): Call<ResponseData> = V3ApiManager.service.v3bindingStatus()
