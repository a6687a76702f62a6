/*
 * What one server request consists of: the Retrofit call and the callbacks for success, for a
 * refusal or error as (code, message), and for the same as a Throwable. CommonApiManager runs it.
 */
package com.draviza.sdk.net

import retrofit2.Call

class RetrofitCoroutineDsl<T> {
    @JvmField
    var api: Call<T>? = null
    private var successCallback: ((T) -> Unit)? = null
    private var failedCallback: ((Int, String) -> Unit)? = null
    private var errorCallback: ((Throwable) -> Unit)? = null

    fun setApi(call: Call<T>) {
        api = call
    }

    fun onSuccess(cb: (T) -> Unit) {
        successCallback = cb
    }

    fun onFailed(cb: (Int, String) -> Unit) {
        failedCallback = cb
    }

    fun onFailed(cb: (Throwable) -> Unit) {
        errorCallback = cb
    }

    internal fun deliverSuccess(result: T) {
        successCallback?.invoke(result)
    }

    internal fun deliverFailure(code: Int, t: Throwable) {
        failedCallback?.invoke(code, t.message ?: "")
        errorCallback?.invoke(t)
    }
}
