package com.evmerix.reporter.data

import android.content.Context

class Repository(context: Context) {
    val prefs: Prefs = Prefs(context)
    /**
     * Built anew on each access, so apiBase changes apply on next use.
     */
    val api: Api get() = Api(prefs.apiBase)

    /** The push token that ReporterMessagingService.onNewToken saved, or null before one is issued. */
    fun currentToken(): String? = prefs.fcmToken

    /** Registers the device with [token] and asks the server to write a report on [topic]. */
    suspend fun submitJob(topic: String, viewport: String, depth: String, token: String): CreateReportResponse {
        api.registerDevice(prefs.deviceId, fcmToken = token)
        return api.createReport(CreateReportBody(prefs.deviceId, topic, viewport, depth))
    }
}
