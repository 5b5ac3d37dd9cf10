package com.walhalla.webview

// A failed load: the WebViewClient's error code, its description and the address that failed.
data class ReceivedError(val errorCode: Int, val description: String?, val failingUrl: String?)
