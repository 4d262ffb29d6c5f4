package com.evmerix.reporter.ui

import androidx.compose.runtime.MutableState
import com.evmerix.reporter.data.AppUpdater
import com.evmerix.reporter.data.VersionResponse

private suspend fun installUpdate(
    updater: AppUpdater,
    response: VersionResponse,
    updateState: MutableState<String?>,
    updateInfo: MutableState<VersionResponse?>,
) {
    // Set before the download starts, because downloadApk suspends until the file is ready.
    updateState.value = "downloading"
    try {
        // download progress is not reported
        val apkFile = updater.downloadApk(response) { _, _ -> }
        updater.launchInstall(apkFile, response)
        updateInfo.value = null
        updateState.value = null
    } catch (e: Exception) {
        // updateInfo is kept here, so the update can be retried. The class name stands in when the
        // message is null.
        updateState.value = "error: ${e.message ?: e::class.java.simpleName}"
    }
}
