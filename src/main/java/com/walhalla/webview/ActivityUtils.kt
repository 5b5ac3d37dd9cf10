package com.walhalla.webview

import android.content.Context
import android.content.Intent
import android.net.Uri

object ActivityUtils {
    // Hands the address to the device's browser, or to the app for its scheme (tel:, mailto:).
    @JvmStatic
    fun openBrowser(context: Context, url: String) {
        // A scheme no app handles makes startActivity throw ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
