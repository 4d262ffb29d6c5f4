/*
 * Picks the send button's content from sending: a small spinner while a send is in progress,
 * otherwise the send icon.
 */
package com.evmerix.reporter.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 전송 버튼 – 전송 중: 스피너, 대기: 종이비행기
 */
@Composable
private fun SendOrProgressIcon(sending: Boolean) {
    if (sending) {
        // The spinner is drawn in onPrimary at 18dp with a 2dp stroke, matching content placed on
        // a primary-coloured surface.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, "전송")
    }
}
