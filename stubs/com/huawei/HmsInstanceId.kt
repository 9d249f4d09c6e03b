// Stand-in for HMS Push's instance id, which no registry here serves: the token is made at run time.
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor(private val context: Context) {
    fun getToken(appId: String, scope: String) = "$appId:${context.packageName}:${UUID.randomUUID()}"

    companion object {
        @Synchronized
        fun getInstance(context: Context) = HmsInstanceId(context)
    }
}
