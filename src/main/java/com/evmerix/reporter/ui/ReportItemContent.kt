package com.evmerix.reporter.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evmerix.reporter.data.ReportSummary

private class ReportItemContent(
    private val items: List<ReportSummary>,
    private val onOpen: (ReportSummary) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // Indexing items throws if p2 is outside the list.
        val item = items[p2]
        // Keyed on onOpen and item, so the click lambda is reused until either changes.
        val onOpenReport = remember(onOpen, item) { { onOpen(item) } }
        ReportCard(item, onOpenReport)
    }
}
