/*
 * Top bar back arrow: an icon button that calls onBack on click, with the icon labelled for
 * accessibility services.
 */
package com.evmerix.reporter.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 탑바 – 뒤로 가기 버튼
 */
@Composable
private fun ReportBackButton(onBack: () -> Unit) {
    IconButton(onBack) { Icon(Icons.Default.ArrowBack, "뒤로") }
}
