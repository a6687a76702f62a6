/*
 * The customer-service question endpoints (list, ask, chat, remove).
 */
package com.draviza.sdk.api

import com.draviza.sdk.area.en.R
import com.draviza.sdk.model.ResponseData
import retrofit2.Call

object FaqApiManager {
    val service: FaqApiService by lazy { CommonApiManager.create(R.string.bbg_faq_url, FaqApiService::class.java) }

    fun removeQuestion(id: String): Call<ResponseData> = service.remove(id)
}
