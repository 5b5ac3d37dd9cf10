/*
 * Drives MainActivity under Robolectric, calling the WebView's clients directly and reading what
 * the shadow WebView records: loads, reloads, history moves and scripts. The Compose rule launches
 * the activity before each test. find locates Android views in the window, and Compose nodes are
 * matched by the app name and by progress semantics. upload plays one full file-chooser round trip
 * through WebViewCache and the activity's result delivery.
 */
package com.garsalix.kz

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garsalix.kz.ui.screens.WebViewCache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val site get() = rule.activity.getString(R.string.site_url)
    private val appName get() = rule.activity.getString(R.string.app_name)
    /**
     * Matches any node with progress range semantics, which Compose progress indicators report, so
     * the loading bar is found without text.
     */
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * Searches depth-first from the decor view, checking a view before its children, and returns
     * the first match or null.
     */
    private fun <T : View> find(type: Class<T>, view: View = rule.activity.window.decorView): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(type, view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Throws if no WebView is in the tree, such as while a fullscreen view takes its place.
     */
    private val webView get() = find(WebView::class.java)!!

    @Test
    fun startShowsSplashAndLoadsTheSite() {
        rule.onNodeWithText(appName).assertExists()
        // The shadow records loadUrl, so this checks that the first load went to site_url.
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageEventsDriveProgressBarAndSplash() {
        val client = shadowOf(webView).webViewClient
        // Robolectric's WebView loads nothing, so page events are fired by calling the client
        // directly.
        client.onPageStarted(webView, site, null)
        rule.onNode(progressBar).assertExists()
        client.onPageFinished(webView, site)
        rule.onNode(progressBar).assertDoesNotExist()
        rule.onNodeWithText(appName).assertDoesNotExist()
    }

    @Test
    fun splashGoesAfterTwoSecondsOfAStalledPage() {
        shadowOf(webView).webViewClient.onPageStarted(webView, site, null)
        // In virtual time, the splash still shows 1.5 s after the page starts. At 2 s both the
        // splash and the progress bar are gone, though onPageFinished never came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        rule.onNodeWithText(appName).assertExists()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.onNodeWithText(appName).assertDoesNotExist()
        rule.onNode(progressBar).assertDoesNotExist()
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun pullToRefreshReloads() {
        // The spinner's animation ends, and calls the listener, as the layout is drawn.
        ShadowView.setUseRealViewAnimations(true)
        ShadowView.setUseRealDrawTraversals(true)
        // Rebuilds the activity, so its views are created with real animations and draws switched
        // on.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        val layout = find(SwipeRefreshLayout::class.java)!!
        // A drag from y 0 to 1000 goes far past the refresh trigger distance, and the up event
        // releases it.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f,
                MotionEvent.ACTION_MOVE to 1000f, MotionEvent.ACTION_UP to 1000f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        }
        // Lets the spinner animation finish and the refresh listener run before reloads are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Suppress("DEPRECATION")
    @Test
    fun linksLeavingTheSiteOpenTheBrowser() {
        val client = shadowOf(webView).webViewClient
        // Another host is handed to the browser as an ACTION_VIEW intent for the same address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example.org/x"))
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://other.example.org/x"), intent.data)
        // tel: has neither an http scheme nor a host, so it also leaves the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
        // An address on the site's own host stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, site + "page"))
    }

    @Test
    fun fullscreenVideoReplacesTheWebViewUntilItEnds() {
        val page = webView
        val video = View(rule.activity)
        // A fullscreen video detaches the WebView and attaches the custom view in its place.
        shadowOf(page).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
        rule.waitForIdle()
        assertTrue(video.isAttachedToWindow)
        assertFalse(page.isAttachedToWindow)
        // Back while in fullscreen asks the page by script to leave fullscreen, instead of
        // navigating.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("document.exitFullscreen && document.exitFullscreen();", shadowOf(page).lastEvaluatedJavascript)
        shadowOf(page).webChromeClient.onHideCustomView()
        rule.waitForIdle()
        assertFalse(video.isAttachedToWindow)
        // After the video hides, the same WebView object is back, so the page is not loaded again.
        assertSame(page, webView)
        assertTrue(page.isAttachedToWindow)
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        // Two history entries let the first back press go back and the second finish the activity.
        shadowOf(webView).pushEntryToHistory(site)
        shadowOf(webView).pushEntryToHistory(site + "page")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(rule.activity.isFinishing)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }

    // Opens the page's file chooser and answers it as the picker would; returns what the page got.
    private fun upload(resultCode: Int, data: Intent?): Array<Uri>? {
        var got: Array<Uri>? = null
        // Parameters of a page asking for several images. WebViewCache uses only createIntent from
        // them.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // True means WebViewCache took the callback and will answer it.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { got = it }, params))
        val chooser = shadowOf(rule.activity).nextStartedActivityForResult
        // The first initial intent is the camera, which must write where mCapturedImageURI points.
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(WebViewCache.mCapturedImageURI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
        // Delivers the result to the activity's launcher, which answers the stored callback.
        shadowOf(rule.activity).receiveResult(chooser.intent, resultCode, data)
        // Null if the callback was never called.
        return got
    }

    @Test
    fun fileChooserAnswersThePage() {
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // A single data Uri becomes a one-element array.
        assertArrayEquals(arrayOf(one), upload(Activity.RESULT_OK, Intent().setData(one)))
        val several = Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } }
        // Every clipData item is returned, in order.
        assertArrayEquals(arrayOf(one, two), upload(Activity.RESULT_OK, several))
        // OK without data counts as a camera result. The answer is the row inserted for this
        // launch, since each launch replaces mCapturedImageURI.
        val photo = upload(Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(WebViewCache.mCapturedImageURI), photo)
        // A cancel answers with an empty array rather than null.
        assertArrayEquals(arrayOf<Uri>(), upload(Activity.RESULT_CANCELED, null))
    }
}
