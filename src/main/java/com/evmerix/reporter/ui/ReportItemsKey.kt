/*
 * Maps a lazy-list index to the caller's key for the report there.
 */
package com.evmerix.reporter.ui

import com.evmerix.reporter.data.ReportSummary

private class ReportItemsKey(
    private val key: ((item: ReportSummary) -> Any),
    private val items: List<ReportSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
