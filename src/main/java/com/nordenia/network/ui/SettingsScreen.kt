package com.nordenia.network.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Held as a value so it can be passed wherever Column content is expected.
 */
internal val settingsColumnContent: @Composable ColumnScope.() -> Unit = { SettingsColumnBody() }
