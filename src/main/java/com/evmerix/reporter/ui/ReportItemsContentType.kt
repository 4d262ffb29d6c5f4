/*
 * Maps a lazy-list index to the content type of the report there.
 */
package com.evmerix.reporter.ui

import com.evmerix.reporter.data.ReportSummary

private class ReportItemsContentType(
    private val contentType: (item: ReportSummary) -> Any?,
    private val items: List<ReportSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
