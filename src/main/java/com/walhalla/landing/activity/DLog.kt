/*
 * Writes debug messages to Logcat under the tag DLog.
 */
package com.walhalla.landing.activity

import android.util.Log

object DLog {
    @JvmStatic
    fun d(message: String) {
        Log.d("DLog", message)
    }
}
