// Stand-in for HMS Push's messaging switch, which no registry here serves: push is always on here.
package com.huawei.hms.push

import android.content.Context

class HmsMessaging private constructor() {
    var isAutoInitEnabled = false

    fun turnOnPush() {}

    companion object {
        fun getInstance(context: Context) = HmsMessaging()
    }
}
