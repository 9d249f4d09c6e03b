// Stand-in for Firebase's app and options: a push service that can't be had here (no Google Play
// services, no push servers). It keeps the options that the token is made for.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        internal val apps = ArrayList<FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = apps

        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(apps.isEmpty()) { "FirebaseApp [DEFAULT] already exists" }
            return FirebaseApp(options).also { apps += it }
        }
    }
}

data class FirebaseOptions(val applicationId: String = "", val apiKey: String = "", val gcmSenderId: String = "", val projectId: String = "") {
    class Builder {
        private var options = FirebaseOptions()

        fun setApplicationId(value: String) = apply { options = options.copy(applicationId = value) }

        fun setApiKey(value: String) = apply { options = options.copy(apiKey = value) }

        fun setGcmSenderId(value: String) = apply { options = options.copy(gcmSenderId = value) }

        fun setProjectId(value: String) = apply { options = options.copy(projectId = value) }

        fun build() = options
    }
}
