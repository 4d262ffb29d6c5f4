/*
 * Turns a report list and an open callback into lazy-list item content, rendering each report at
 * its position as a ReportCard.
 */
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
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing items throws if index is outside the list.
        val item = items[index]
        // Keyed on onOpen and item, so ReportCard gets the same click lambda across recompositions
        // until either one changes.
        val onOpenReport = remember(onOpen, item) { { onOpen(item) } }
        ReportCard(item, onOpenReport)
    }
}
