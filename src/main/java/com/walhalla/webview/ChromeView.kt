package com.walhalla.webview

// What the WebView's clients report to the screen that shows it.
interface ChromeView {
    fun onPageStarted(url: String?)
    fun onPageFinished(url: String?)
    /**
     * WebViewCache calls this after a finished load only when no main-frame error came since it
     * started.
     */
    fun removeErrorPage()
    fun setErrorPage(receivedError: ReceivedError)
    fun openBrowser(url: String)
    fun webClientError(failure: ReceivedError)
}
