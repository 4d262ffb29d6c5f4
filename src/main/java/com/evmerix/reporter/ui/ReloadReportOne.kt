/*
 * Passes every argument unchanged to load; as a private top-level function it is visible only
 * inside this file.
 */
package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository

private suspend fun reloadReportOne(repo: Repository, reportSlug: String, loading: MutableState<Boolean>, errMsg: MutableState<String?>, data: MutableState<ReportResponse?>) { load(repo, reportSlug, loading, errMsg, data) }
