/*
 * Takes no parameters and holds no state, so the caller decides when it shows and hides it. Its
 * colours and type style come from the surrounding MaterialTheme.
 */
package com.garsalix.kz.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.garsalix.kz.R

// Covers the screen in the theme's primary colour with the app's name while the page loads.
@Composable
fun MySplashScreen() {
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center
    ) {
        // onPrimary is the theme's contrast colour for the primary background, so the name stays
        // readable whatever colours the theme sets.
        Text(
            text = stringResource(R.string.app_name),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.headlineMedium
        )
    }
}
