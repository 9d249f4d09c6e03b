// Stand-in for Google Play services' Task: its work runs later on the main looper, for the listeners.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(work: () -> T) {
    private val successListeners = ArrayList<(T) -> Unit>()
    private val failureListeners = ArrayList<(Exception) -> Unit>()

    init {
        Handler(Looper.getMainLooper()).post {
            val value = try {
                work()
            } catch (error: Exception) {
                return@post failureListeners.forEach { it(error) }
            }
            successListeners.forEach { it(value) }
        }
    }

    fun addOnSuccessListener(listener: (T) -> Unit) = apply { successListeners += listener }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { failureListeners += listener }
}
