/*
 * Tests the report screen against the server: pending and failed reports, HTML with verify chips,
 * chat refine, and abort and reset of a running refine. It also covers polling, verify and
 * auto-correct through the JS bridge, share, the browser link, delete and version history. Page
 * state is read from RecordingWebView's lists, and server state under its lock. restartServer
 * swaps in slow generation or slow refine steps.
 */
package com.evmerix.reporter

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evmerix.reporter.data.Api
import com.evmerix.reporter.data.RefineBody
import com.evmerix.reporter.server.ReportServer
import com.evmerix.reporter.ui.components.ReporterBridge
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URL
import kotlin.concurrent.thread

@Config(shadows = [RecordingWebView::class])
class ReportTest : AppHarness() {
    /**
     * The latest WebView given a JS bridge, and the HTML last loaded into it.
     */
    private val webView get() = RecordingWebView.views.last()
    private val html get() = shadowOf(webView).lastLoadDataWithBaseURL.data
    private fun status(id: String) = synchronized(server) { server.reports[id]!!.status }

    /**
     * The recording lists are static, so leftovers from earlier tests would break last() and the
     * size checks.
     */
    @Before
    fun clearWebViews() {
        RecordingWebView.views.clear()
        RecordingWebView.scripts.clear()
    }

    /**
     * Runs a whole refine through a separate Api, blocking until the stream ends and discarding
     * its events.
     */
    private fun refine(id: String, message: String) = runBlocking { Api(server.base).refineReport(id, RefineBody(message)).collect() }

    /**
     * The open_report_slug extra opens the report at launch. With ready, open waits for the
     * history button and a bridged WebView; pass ready = false when no WebView is awaited.
     */
    private fun open(id: String, ready: Boolean = true): MainActivity {
        val activity = launch(Intent(app, MainActivity::class.java).putExtra("open_report_slug", id))
        if (ready) waitFor(hasContentDescription("history"))
        if (ready) waitUntil { RecordingWebView.views.isNotEmpty() }
        return activity
    }

    /**
     * Replaces the harness's server with one using other delays and repoints the api base; call it
     * before seeding or launching.
     */
    private fun restartServer(server: ReportServer) {
        this.server.stop()
        this.server = server.start()
        prefs.apiBase = server.base
    }

    @Test
    fun pendingReportShowsProgressThenItsError() {
        // A 60 s generate delay keeps the report pending until fail is called, and refresh then
        // shows the error.
        restartServer(ReportServer(generateDelayMs = 60_000))
        val id = seedReport("화성 탐사", wait = false)
        open(id, ready = false)
        waitText("대기 중…")
        server.fail(id, "모델 응답 없음")
        compose.onNodeWithText("새로고침").performClick()
        waitText("모델 응답 없음")
        compose.onNodeWithText("생성 실패").assertExists()
        compose.onNodeWithText("재시도").assertExists()
    }

    @Test
    fun doneReportShowsItsHtmlWithVerifyChipsAndTheVersionLine() {
        val id = seedReport("화성 탐사")
        refine(id, "전망 보강")
        open(id)
        waitText("v2 · user")
        assertTrue(html.contains("<section id=\"s3\"") && html.contains("전망 보강"))
        // At least one chip script per section is awaited before s1 to s3 are each checked.
        waitUntil { RecordingWebView.scripts.size >= 3 }
        listOf("s1", "s2", "s3").forEach { s -> assertTrue(RecordingWebView.scripts.any { "__reporterSetVerifyChip(\"$s\"" in it }) }
    }

    @Test
    fun chatRefineStreamsProgressHighlightsAndReloads() {
        val id = seedReport("화성 탐사")
        open(id)
        // The chat message streams step lines, then marks the changed section. The page then
        // reloads with the new text, and the server holds a second version.
        compose.onNode(hasSetTextAction()).performTextInput("개요 보강")
        compose.onNodeWithContentDescription("send").performClick()
        waitText("요청 분석 · 개요 보강")
        waitText("섹션 수정 · s1")
        waitText("● s1")
        waitUntil { html.contains("개요 보강") }
        assertEquals(2, synchronized(server) { server.reports[id]!!.versions.size })
    }

    @Test
    fun abortAndResetEndARefineTheServerIsRunning() {
        // A 60 s step delay holds the refine on another thread while the app acts on it. Abort
        // returns the report to done without adding a version.
        restartServer(ReportServer(stepDelayMs = 60_000))
        val id = seedReport("화성 탐사")
        val other = thread { refine(id, "전망 보강") }
        while (status(id) != "refining") Thread.sleep(20)
        open(id)
        waitText("정제 중")
        compose.onNodeWithText("중단").performClick()
        waitUntil { status(id) == "done" }
        other.join(10_000)
        waitUntil { compose.onAllNodes(hasText("정제 중", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, synchronized(server) { server.reports[id]!!.versions.size })

        // The second refine is ended with reset instead, whose notice appears in the chat.
        val stuck = thread { refine(id, "근거 보강") }
        while (status(id) != "refining") Thread.sleep(20)
        open(id)
        waitText("정제 중")
        compose.onNodeWithText("리셋").performClick()
        waitUntil { status(id) == "done" }
        waitText("↺ force reset…")
        stuck.join(10_000)
    }

    @Test
    fun pollingFollowsARefineTheServerFinishes() {
        // With 3 s steps, refresh shows the refine running, and the screen follows it to the end
        // without another tap.
        restartServer(ReportServer(stepDelayMs = 3_000))
        val id = seedReport("화성 탐사")
        open(id)
        val other = thread { refine(id, "고래의 노래") }
        while (status(id) != "refining") Thread.sleep(20)
        compose.onNodeWithContentDescription("메뉴").performClick()
        compose.onNodeWithText("새로고침").performClick()
        waitText("정제 중")
        other.join(10_000)
        waitUntil { html.contains("고래의 노래") }
        waitUntil { RecordingWebView.scripts.any { "__reporterSetVerifyChip(\"s4\"" in it } }
    }

    @Test
    fun verifyClickShowsTheVerdictAndInjectsTheChip() {
        val id = seedReport("화성 탐사")
        // After opening, the test calls the bridge as the page's script would, to verify s1.
        open(id)
        (shadowOf(webView).getJavascriptInterface("ReporterBridge") as ReporterBridge).onVerifyClick("s1")
        waitText("🔍 검증됨")
        compose.onNodeWithText("주장 2개 중 2개 확인").assertExists()
        compose.onNodeWithText("1. 화성 탐사: 개요").assertExists()
        waitText("섹션 재검증 완료")
        // The injected chip script must carry the verified verdict for s1.
        assertTrue(RecordingWebView.scripts.any { "__reporterSetVerifyChip(\"s1\"" in it && "verdict: \"verified\"" in it })
    }

    @Test
    fun autoCorrectOfARefutedSectionUpdatesIt() {
        val id = seedReport("화성 탐사")
        // This refine adds s4, which verification is expected to refute. The correction request
        // then rewrites that last section.
        refine(id, "고래의 노래")
        open(id)
        (shadowOf(webView).getJavascriptInterface("ReporterBridge") as ReporterBridge).onVerifyClick("s4")
        waitText("🔍 반박됨")
        compose.onNodeWithText("AI 수정 요청").performClick()
        waitText("1개 섹션이 업데이트되었습니다")
        assertEquals("화성 탐사: 고래의 노래.", synchronized(server) { server.reports[id]!!.sections.last().text })
    }

    @Test
    fun shareSendsTheTitleAndLink() {
        val id = seedReport("화성 탐사")
        val activity = open(id)
        compose.onNodeWithContentDescription("share").performClick()
        // Share goes out as a chooser wrapping a send intent whose text is the title followed by
        // the public report link.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("화성 탐사\n${BuildConfig.REPORTER_BASE_URL}r/$id", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun menuOpensTheReportInTheBrowser() {
        val id = seedReport("화성 탐사")
        val activity = open(id)
        compose.onNodeWithContentDescription("메뉴").performClick()
        compose.onNodeWithText("외부 브라우저에서 열기").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The browser gets the server's HTML URL, which is fetched here to confirm that it serves
        // the page.
        assertEquals("${server.base}/api/reports/$id/html", view.dataString)
        assertTrue(URL(view.dataString).readText().contains("<section id=\"s1\""))
    }

    @Test
    fun deleteAfterConfirmingRemovesTheReportAndGoesHome() {
        val id = seedReport("화성 탐사")
        open(id)
        compose.onNodeWithContentDescription("메뉴").performClick()
        // The first tap picks the menu item and the second hits the dialog's confirm button, which
        // has the same label.
        compose.onNodeWithText("삭제").performClick()
        compose.onNodeWithText("이 보고서를 삭제하시겠습니까?").assertExists()
        compose.onNodeWithText("삭제").performClick()
        waitText("아직 보고서가 없습니다")
        assertFalse(synchronized(server) { id in server.reports })
    }

    @Test
    fun deleteFailureShowsItsMessage() {
        val id = seedReport("화성 탐사")
        open(id)
        // With the report gone from the server, delete fails with the server's "no report" error.
        synchronized(server) { server.reports.remove(id) }
        // The same failure met twice shows twice.
        repeat(2) {
            // Each round first waits for the previous message to vanish, so the second showing is
            // a new one.
            waitUntil { compose.onAllNodes(hasText("삭제 실패", substring = true)).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithContentDescription("메뉴").performClick()
            compose.onNodeWithText("삭제").performClick()
            compose.onNodeWithText("삭제").performClick()
            waitText("삭제 실패: no report $id")
        }
        // After the failure, the screen is still the report.
        compose.onNodeWithContentDescription("share").assertExists()
    }

    @Test
    fun versionsListNewestFirstAndPreviewAnOlderOne() {
        val id = seedReport("화성 탐사")
        refine(id, "전망 보강")
        open(id)
        compose.onNodeWithContentDescription("history").performClick()
        waitText("v2 · 현재")
        // A smaller top means higher on screen, so v2 above v1 means newest first.
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("v2 · 현재") < top("v1"))
        // With the report removed, previewing v1 fails. Once it is restored, the preview opens a
        // second WebView holding the old HTML.
        val report = synchronized(server) { server.reports.remove(id)!! }
        compose.onNodeWithText("✨ 최초 생성").performClick()
        waitText("불러오기 실패")
        compose.onNodeWithContentDescription("뒤로").performClick()
        synchronized(server) { server.reports[id] = report }
        compose.onNodeWithText("✨ 최초 생성").performClick()
        waitUntil { RecordingWebView.views.size == 2 }
        assertFalse(html.contains("전망 보강"))
        // Back leaves the preview, then the history, and returns to the report.
        compose.onNodeWithContentDescription("뒤로").performClick()
        waitText("버전 히스토리")
        compose.onNodeWithContentDescription("뒤로").performClick()
        waitFor(hasContentDescription("share"))
    }
}
