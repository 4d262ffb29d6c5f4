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
    updater.performUpdate(response) { updateState.value = it }
    // updateInfo is kept on failure, so the update can be retried.
    if (updateState.value == null) updateInfo.value = null
}
