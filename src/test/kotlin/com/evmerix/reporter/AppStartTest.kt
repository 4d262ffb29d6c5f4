/*
 * Checks what happens at start and on pushes: the saved theme and this device's list on launch,
 * and token registration from the messaging service. It also checks the notifications each push
 * type posts, and that the done notification's intent opens the report.
 */
package com.evmerix.reporter

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.evmerix.reporter.fcm.ReporterMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppHarness() {
    private fun brightness(x: Int, y: Int): Int {
        val c = compose.onRoot().captureToImage().toPixelMap()[x, y]
        // Channels run from 0 to 1, so their mean times 255 gives 0 to 255; for example, white
        // (1,1,1) gives 255.
        return ((c.red + c.green + c.blue) / 3 * 255).toInt()
    }

    @Test
    fun startShowsThisDevicesReportsInTheSavedTheme() {
        seedReport("화성 탐사")
        // The theme is saved before launch, so the first drawn frame must already be dark.
        prefs.setThemeMode("dark")
        launch()
        waitText("화성 탐사")
        assertTrue(brightness(4, 300) < 80)
    }

    @Test
    fun newTokenIsSavedAndRegistered() {
        // The device id is made before the service's background registration reads it.
        val device = prefs.deviceId
        val service = Robolectric.buildService(ReporterMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        assertEquals("token-1", prefs.fcmToken)
        // Registration runs in the background, so the test polls the server's device map for the
        // token.
        waitUntil { synchronized(server) { server.devices[device] } == "token-1" }
    }

    @Test
    fun eachPushPostsOneNotificationAndDoneOpensTheReport() {
        val id = seedReport("심해 생물")
        val service = Robolectric.buildService(ReporterMessagingService::class.java).create().get()
        // Five pushes are sent, but the unknown type is expected to post nothing, which gives four
        // notifications.
        listOf("report_done" to id, "report_error" to "e1", "report_refined" to "r1", "report_auto_corrected" to "a1", "unknown" to "u1")
            .forEach { (type, report) -> service.onMessageReceived(RemoteMessage(mapOf("type" to type, "report_id" to report, "title" to "심해 생물"))) }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(4, nm.allNotifications.size)
        assertTrue(nm.allNotifications.all { it.channelId == ReporterMessagingService.CHANNEL_ID })

        // The done notification is picked by title. Its content intent, launched as Android would,
        // must open the report screen, and back must then lead home.
        val done = nm.allNotifications.first { it.extras.getString("android.title")!!.startsWith("보고서 완료") }
        val intent = shadowOf(done.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        launch(intent)
        waitFor(hasContentDescription("history"))
        compose.onNodeWithContentDescription("back").performClick()
        waitText("새 보고서")
        compose.onNodeWithText("심해 생물").assertExists()
    }
}
