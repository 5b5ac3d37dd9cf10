/*
 * Shows a web page in a Compose screen. A WebView from WebViewCache.get sits inside a
 * SwipeRefreshLayout, with a splash overlay, a thin progress bar and a fullscreen layer for custom
 * views. ChromeView and loading callbacks write into remembered state, and recomposition turns
 * that state into which layer is drawn and which overlays appear. Back presses are routed by
 * fullscreen and history state. A file chooser launcher is published to WebViewCache, and its
 * result answers the pending upload callbacks stored there, each one once, clearing it afterwards.
 */
package com.garsalix.kz.ui.screens

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.walhalla.landing.activity.DLog
import com.walhalla.webview.ActivityUtils
import com.walhalla.webview.ChromeView
import com.walhalla.webview.ReceivedError

/**
 * Every piece of UI state is remembered here, so page callbacks from the Android views survive
 * recomposition and drive the Box layers below.
 */
@Composable
fun WebViewScreen(url: String) {
    // While true, the Box draws the custom view instead of the WebView column, and back presses
    // ask the page to leave fullscreen.
    val isFullscreen = remember { mutableStateOf(false) }
    val customView = remember { mutableStateOf<View?>(null) }

    val isLoading = remember { mutableStateOf(false) }
    val switchViews = remember { mutableStateOf(false) }

    // Splash
    val showSplash = remember { mutableStateOf(true) }
    val splashStartTime = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Stays null until the AndroidView factory runs, so the back handler and the refresh listener
    // reach the WebView through this holder with safe calls.
    val webView = remember { mutableStateOf<WebView?>(null) }

    val context = LocalContext.current


    // Enabled unconditionally, so this lambda consumes every back press while the screen is
    // composed.
    BackHandler(enabled = true) {
        println("Current page: ${webView.value?.url} ${isFullscreen.value}")

        // Back first leaves fullscreen video through the page's own exitFullscreen, then walks
        // WebView history, and only when neither applies finishes the activity.
        if (isFullscreen.value) {
            // The guard calls exitFullscreen only if the page defines it, and no result callback
            // is used; isFullscreen is reset only by onCustomViewHidden, not here.
            webView.value?.evaluateJavascript(
                "document.exitFullscreen && document.exitFullscreen();",
                null
            )
        } else if (webView.value?.canGoBack() == true) {
            webView.value?.goBack()
        } else {
            // The dispatcher would hand the press back to this enabled BackHandler, so the
            // activity is finished directly.
            (context as? Activity)?.finish()
        }
    }
    // Results are routed by which pending callback WebViewCache holds: the single-Uri
    // mUploadMessage, the array-based mUploadMessages, or both.
    val fileChooserLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                if (WebViewCache.mUploadMessage != null) {

                    var results: Uri? = null
                    try {

                        // A camera capture can return no intent data, so the Uri stored in
                        // mCapturedImageURI before launch is used instead.
                        if (intent == null || intent.data == null) {
                            //Capture Photo if no image available
                            if (WebViewCache.mCapturedImageURI != null) {
                                results = WebViewCache.mCapturedImageURI
                            }

                        } else {
                            results = intent.data
                        }
                    } catch (e: Exception) {
                        DLog.d("@@@" + e)
                    }


                    // The callback is answered even with a null Uri and then cleared, so a later
                    // result cannot reach it a second time.
                    WebViewCache.mUploadMessage?.onReceiveValue(results)
                    WebViewCache.mUploadMessage = null
                }

                if (WebViewCache.mUploadMessages != null) {
                    var results: Array<Uri>? = null
                    try {

                        if (intent != null) {
                            val dataString = intent.dataString
                            val clipData = intent.clipData
                            if (clipData != null) {
                                // With multiple selection, clipData carries every item; picking
                                // three files gives itemCount 3 and an array of three Uris.
                                results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                            } else if (dataString != null) results = arrayOf(Uri.parse(dataString))
                        }
                        // A captured image is used only when neither clipData nor dataString
                        // produced a result.
                        if (results == null && WebViewCache.mCapturedImageURI != null) {
                            results = arrayOf(WebViewCache.mCapturedImageURI!!)

                        }

                    } catch (e: Exception) {
                        DLog.d("@@@" + e)
                    }

                    // A null result is turned into an empty array, so this callback always
                    // receives a non-null value.
                    WebViewCache.mUploadMessages?.onReceiveValue(results ?: emptyArray<Uri>())
                    WebViewCache.mUploadMessages = null
                }
            } else {
                // On cancel or failure, the single callback gets null and the array callback gets
                // an empty array, and both are cleared.
                if (WebViewCache.mUploadMessage != null) {
                    WebViewCache.mUploadMessage?.onReceiveValue(null)
                    WebViewCache.mUploadMessage = null
                }

                if (WebViewCache.mUploadMessages != null) {
                    WebViewCache.mUploadMessages?.onReceiveValue(emptyArray<Uri>())
                    WebViewCache.mUploadMessages = null

                }
            }
        }
    // This is reassigned on every recomposition, so WebViewCache always holds the launcher of the
    // current composition.
    WebViewCache.fileChooserLauncher = fileChooserLauncher
    // Единый Box для всех слоев
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Основное содержимое (WebView)
        if (!isFullscreen.value) {
            Column(
                verticalArrangement = Arrangement.Top,

                horizontalAlignment = Alignment.Start
            ) {
                // The factory runs each time this branch enters composition, including after
                // fullscreen ends, so the WebView is detached from any earlier parent before it
                // joins the new SwipeRefreshLayout.
                AndroidView(factory = { context ->
                    val swipeRefreshLayout = SwipeRefreshLayout(context)

                    val onLoadingCallback: (Boolean) -> Unit = { isLoadingFlag ->
                        isLoading.value = isLoadingFlag
                        swipeRefreshLayout.isRefreshing = false
                    }
                    val chromeView = object : ChromeView {
                        // Both page start and page finish stop the refresh spinner, so a
                        // pull-to-refresh ends once the reload begins; isLoading drives the
                        // progress bar.
                        override fun onPageStarted(url: String?) {
                            onLoadingCallback(true)
                        }

                        override fun onPageFinished(url: String?) {
                            onLoadingCallback(false)
                        }

                        override fun removeErrorPage() {
                            switchViews.value = false
                        }

                        override fun setErrorPage(receivedError: ReceivedError) {
                            switchViews.value = true
                        }

                        override fun openBrowser(url: String) {
                            ActivityUtils.openBrowser(context, url)
                        }

                        override fun webClientError(failure: ReceivedError) {
                        }
                    }
                    val mWebView = WebViewCache.get(
                        url = url,
                        context = context,
                        onLoadingCallback = { isLoading ->
                            showSplash.value = isLoading
                            if (showSplash.value) {
                                // A true value from WebViewCache shows the splash and starts a
                                // 2000 ms timeout on the main thread.
                                splashStartTime.longValue = System.currentTimeMillis()

                                val mainHandler = Handler(Looper.getMainLooper())
                                mainHandler.postDelayed({
                                    // If loading finished first, showSplash is already false and
                                    // the timeout does nothing; otherwise it hides the splash and
                                    // clears the progress bar and spinner.
                                    if (showSplash.value) {
                                        showSplash.value = false

                                        onLoadingCallback(false)

                                    }
                                }, 2000)

                            }
                        },
                        chromeView = chromeView,
                        onCustomViewShown = { view ->
                            isFullscreen.value = true
                            customView.value = view
                        },
                        onCustomViewHidden = {
                            isFullscreen.value = false
                            customView.value = null
                        }
                    )

                    webView.value = mWebView
                    mWebView.alpha = 0.99f

                    // Убрать WebView из старого родителя, если есть
                    (mWebView.parent as? ViewGroup)?.removeView(mWebView)

                    swipeRefreshLayout.addView(mWebView)

                    swipeRefreshLayout.setOnRefreshListener {
                        println("--y--")
                        // The spinner started by the swipe is stopped through onLoadingCallback
                        // when the reloaded page reports start or finish.
                        webView.value?.reload()
                    }
                    swipeRefreshLayout
                }, update = { swipeLayout ->
                    println("--x--")
                }, modifier = Modifier.fillMaxSize())
            }
        } else {
            // Fullscreen mode
            customView.value?.let { fullscreenView ->
                AndroidView(
                    factory = { context ->
                        FrameLayout(context).apply {
                            // The update block removes the view and adds it again, so the
                            // FrameLayout keeps showing the current custom view after
                            // recomposition.
                            addView(fullscreenView)
                        }
                    }, update = { frameLayout ->
                        frameLayout.removeAllViews()
                        frameLayout.addView(fullscreenView)
                    }, modifier = Modifier.fillMaxSize()
                )
            }
        }

        // Splash Screen (поверх содержимого)
        if (showSplash.value) {
            // It is drawn after the content in the same Box, so the splash covers the WebView, and
            // the progress bar drawn next lies above both.
            MySplashScreen(
            )
        }

        // Лоадер
        if (isLoading.value) {
            // It is shown whenever isLoading is true, across the full width, in the theme's
            // primary colour at 40 % alpha.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary.copy(
                    alpha = 0.4f
                )
            )
        }
    }
}

fun onConfirmation__(allowed: Boolean, resources: Array<String>) {

}
