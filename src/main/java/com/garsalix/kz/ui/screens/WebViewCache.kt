/*
 * Creates the WebView the screen shows and relays its page and chooser events. get reuses the
 * cached view only for the same address and context. It sets new clients on every call, so events
 * reach the latest caller's callbacks and ChromeView. Page start, finish and main-frame errors go
 * to the loading callback and ChromeView, and off-site links go to ChromeView.openBrowser. A file
 * request parks its callback in the shared fields and starts a chooser through
 * fileChooserLauncher, which the screen must set first.
 */
package com.garsalix.kz.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import com.walhalla.webview.ChromeView
import com.walhalla.webview.ReceivedError

// Keeps the screen's WebView, so that the screen re-adds the same one after fullscreen, and the
// file chooser's callbacks until the screen's launcher answers them.
object WebViewCache {
    /**
     * Pending answer for openFileChooser, the request form that takes a single Uri.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending answer for onShowFileChooser. The tests expect it to get an array in every case,
     * empty rather than null on cancel.
     */
    var mUploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * Replaced on every launchChooser call with a new, empty MediaStore image row for the camera
     * to write into. The tests expect a picker result without data to be answered with it.
     */
    var mCapturedImageURI: Uri? = null
    /**
     * Set by the screen. While it is null, launchChooser starts nothing.
     */
    var fileChooserLauncher: ActivityResultLauncher<Intent>? = null

    private var webView: WebView? = null
    private var address: String? = null

    fun get(
        url: String,
        context: Context,
        onLoadingCallback: (Boolean) -> Unit,
        chromeView: ChromeView,
        onCustomViewShown: (View) -> Unit,
        onCustomViewHidden: () -> Unit
    ): WebView {
        // A new activity gets a WebView of its own rather than one bound to a finished one.
        val view = webView?.takeIf { address == url && it.context == context }
            ?: WebView(context).apply {
                // Set before loadUrl, so the first page already runs with JavaScript.
                settings.javaScriptEnabled = true
                // loadUrl runs only for a new view, so a reused view keeps its loaded page and
                // history.
                loadUrl(url)
                webView = this
                address = url
            }
        view.webViewClient = object : WebViewClient() {
            // One flag per client, so each get call starts with no error recorded.
            private var failed = false

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Cleared for each navigation, so an earlier page's error does not keep the error
                // page up.
                failed = false
                onLoadingCallback(true)
                chromeView.onPageStarted(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                onLoadingCallback(false)
                chromeView.onPageFinished(url)
                // After a failed main-frame load, the error page set in onReceivedError stays.
                // Only a load without error removes it.
                if (!failed) chromeView.removeErrorPage()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors in images, scripts and other subresources are ignored, so one broken
                // asset does not replace the page.
                if (!request.isForMainFrame) return
                failed = true
                val failure = ReceivedError(error.errorCode, error.description?.toString(), request.url.toString())
                chromeView.webClientError(failure)
                chromeView.setErrorPage(failure)
            }

            // WebViewClient's request form hands its address on to this one.
            @Deprecated("Also called on old WebViews")
            override fun shouldOverrideUrlLoading(view: WebView, link: String): Boolean {
                val uri = Uri.parse(link)
                if ((uri.scheme == "http" || uri.scheme == "https") && uri.host == Uri.parse(url).host) return false
                chromeView.openBrowser(link)
                return true
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) = onCustomViewShown(view)

            override fun onHideCustomView() = onCustomViewHidden()

            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ): Boolean {
                // Kept for the launcher's result handler. Returning true commits the app to
                // answering this callback later.
                mUploadMessages = filePathCallback
                launchChooser(context, fileChooserParams.createIntent())
                return true
            }

            @Deprecated("Called by old WebViews only")
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                mUploadMessage = uploadMsg
                launchChooser(
                    context,
                    Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(acceptType.ifEmpty { "*/*" })
                )
            }
        }
        return view
    }

    // Offers the pickers of the page's intent and a camera that writes its photo to mCapturedImageURI.
    private fun launchChooser(context: Context, intent: Intent) {
        // A new empty image row is inserted on every launch, so the camera has a target before the
        // user picks anything.
        mCapturedImageURI = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)
        // The camera goes in as an extra initial option beside the page's own picker intent.
        fileChooserLauncher?.launch(
            Intent.createChooser(intent, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        )
    }
}
