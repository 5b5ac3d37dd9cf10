/*
 * Starts the app by showing, inside the Material theme, a WebViewScreen for the address held in
 * the site_url string resource.
 */
package com.garsalix.kz

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.garsalix.kz.ui.screens.WebViewScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                WebViewScreen(getString(R.string.site_url))
            }
        }
    }
}
