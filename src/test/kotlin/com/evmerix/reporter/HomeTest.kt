/*
 * Covers the home screen: the report list and its labels, a failed load and its retry, and the
 * theme switch. It also covers the update banner and the AppUpdater download behind it, plus two
 * Prefs rules.
 */
package com.evmerix.reporter

import android.content.Intent
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.evmerix.reporter.data.AppUpdater
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class HomeTest : AppHarness() {
    @Test
    fun listsThisDevicesReportsWithTheirLabels() {
        seedReport("양자 컴퓨터", "pc", "deep")
        // The second report is failed before it finishes, so the list shows one done report and
        // one in error.
        server.fail(seedReport("전기차 배터리", "mobile", "shallow", wait = false), "모델 오류")
        launch()
        waitText("전기차 배터리")
        listOf("양자 컴퓨터", "PC", "심층", "모바일", "빠름", "오류").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("$0.", substring = true).assertExists()
        assertTrue(prefs.deviceId in synchronized(server) { server.devices })
    }

    @Test
    fun serverFailureShowsTheErrorAndRetryLoads() {
        // Appending "/down" makes every call miss the API routes. The retry is expected to use the
        // restored base.
        prefs.apiBase = server.base + "/down"
        launch()
        waitText("불러오기 실패")
        compose.onNodeWithText("no route", substring = true).assertExists()
        prefs.apiBase = server.base
        compose.onNodeWithText("다시 시도").performClick()
        waitText("아직 보고서가 없습니다")
    }

    @Test
    fun darkThemeIsSavedAndApplied() {
        launch()
        waitText("아직 보고서가 없습니다")
        compose.onNodeWithContentDescription("테마").performClick()
        compose.onNodeWithText("다크").performClick()
        compose.waitForIdle()
        assertEquals("dark", prefs.getThemeMode())
        val c = compose.onRoot().captureToImage().toPixelMap()[4, 300]
        // Channels run from 0 to 1, so a sum under 0.9 means a mean under 0.3, a dark pixel.
        assertTrue(c.red + c.green + c.blue < 0.9f)
    }

    @Test
    fun updateDownloadsTheApkAndStartsTheInstaller() {
        // A 300,000-byte build is shown as 0.3MB. Recording build 1 makes build 2 count as new.
        server.publishBuild(2, ByteArray(300_000) { it.toByte() })
        prefs.lastKnownBuildId = 1
        val activity = launch()
        waitText("0.3MB")
        compose.onNodeWithText("업데이트").performClick()
        waitUntil { prefs.lastKnownBuildId == 2L }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives a content URI from the app's file provider rather than a file
        // path.
        assertEquals("content://com.evmerix.reporter.fileprovider/updates/reporter-2.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(300_000L, File(app.cacheDir, "reporter-2.apk").length())
    }

    @Test
    fun laterRecordsTheBuildAndFirstLaunchRecordsWithoutAsking() {
        // With no build recorded yet, the first launch just records 7 and shows no banner. Build 8
        // then shows the banner, and dismissing it records 8.
        server.publishBuild(7, ByteArray(10))
        launch()
        waitUntil { prefs.lastKnownBuildId == 7L }
        compose.onNodeWithText("새 버전 사용 가능").assertDoesNotExist()

        server.publishBuild(8, ByteArray(10))
        launch()
        waitText("새 버전 사용 가능")
        compose.onNodeWithText("나중에").performClick()
        assertEquals(8L, prefs.lastKnownBuildId)
        compose.onNodeWithText("새 버전 사용 가능").assertDoesNotExist()
    }

    @Test
    fun downloadOfAnotherSizeEndsInError() {
        // The server states 120 bytes but sends 100. performUpdate therefore reports
        // "downloading", then the mismatch error, and leaves no file behind.
        server.publishBuild(3, ByteArray(100), statedSize = 120)
        val updater = AppUpdater(app, Repository(app))
        val states = mutableListOf<String?>()
        runBlocking { updater.performUpdate(updater.fetchLatest()!!) { states += it } }
        assertEquals(listOf("downloading", "error: download size mismatch: got=100 expected=120"), states)
        assertTrue(!File(app.cacheDir, "reporter-3.apk").exists())
        // The banner keeps showing the error, with the update to try again.
        prefs.lastKnownBuildId = 2
        launch()
        waitText("새 버전 사용 가능")
        compose.onNodeWithText("업데이트").performClick()
        waitText("error: download size mismatch: got=100 expected=120")
        compose.onNodeWithText("업데이트").assertExists()
    }

    @Test
    fun prefsKeepOneDeviceIdAndStoreTheApiBaseWithoutATrailingSlash() {
        // Two reads give the same id, so the id is made once and then kept.
        assertEquals(prefs.deviceId, prefs.deviceId)
        // Spaces and the trailing slash are removed, because Api adds "/api/" after the base
        // itself.
        prefs.apiBase = " http://localhost:8080/ "
        assertEquals("http://localhost:8080", prefs.apiBase)
    }
}
