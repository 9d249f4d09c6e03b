// Stand-in for Honor Push, which no registry here serves: the token is made at run time for the app.
package com.hihonor.push.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface HonorPushCallback<T> {
    fun onSuccess(value: T)

    fun onFailure(code: Int, message: String?)
}

class HonorPushClient private constructor() {
    private lateinit var context: Context

    fun init(context: Context, autoInit: Boolean) {
        this.context = context
    }

    fun getPushToken(callback: HonorPushCallback<String>) {
        val token = "${context.packageName}:${UUID.randomUUID()}"
        Handler(Looper.getMainLooper()).post { callback.onSuccess(token) }
    }

    companion object {
        private val instance = HonorPushClient()

        fun getInstance() = instance
    }
}
