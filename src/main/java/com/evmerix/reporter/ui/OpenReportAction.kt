/*
 * Wraps a click callback so that invoking it passes this report's id to onOpen.
 */
package com.evmerix.reporter.ui

import com.evmerix.reporter.data.ReportSummary

private class OpenReportAction(
    private val onOpen: (String) -> Unit,
    private val report: ReportSummary,
) : () -> Unit {
    override fun invoke() {
        onOpen(report.id)
    }
}
