/*
 * Top bar title: the loaded report's title, or a fixed label while data, its report or its title
 * is still null.
 */
package com.evmerix.reporter.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.ReportResponse

/**
 * 탑바 타이틀 – data.value.report.title 우선, 없으면 "보고서"
 */
@Composable
private fun ReportTitleText(data: MutableState<ReportResponse?>) {
    val title = data.value?.report?.title ?: "보고서"
    Text(title, maxLines = 1)
}
