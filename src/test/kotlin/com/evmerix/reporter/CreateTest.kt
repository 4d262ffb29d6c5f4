/*
 * Walks the create form through its two refusals and then a successful send, and checks what the
 * server received.
 */
package com.evmerix.reporter

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class CreateTest : AppHarness() {
    @Test
    fun createRefusesShortTopicsAndMissingTokensThenSendsTheJob() {
        launch()
        waitText("아직 보고서가 없습니다")
        compose.onNodeWithText("새 보고서", useUnmergedTree = true).performClick()
        val topic = compose.onNode(hasSetTextAction())
        val send = compose.onNodeWithText("생성 시작 (백그라운드)")

        // Spaces are trimmed before counting, so " ab " counts as 2 characters and is refused.
        topic.performTextReplacement(" ab ")
        send.performClick()
        waitText("오류: 주제 3자 이상 입력 (현재 2자)")

        topic.performTextReplacement("  해양 플라스틱  ")
        send.performClick()
        // Without a messaging token, nothing reaches the server.
        waitText("오류: FCM token 미발급")
        assertEquals(0, synchronized(server) { server.reports.size })

        prefs.fcmToken = "token-9"
        compose.onNodeWithText("PC").performClick()
        compose.onNodeWithText("심층 (출처 검색)").performClick()
        // With the token set, the server must receive the trimmed topic, the chosen viewport and
        // depth, and the token itself.
        send.performClick()
        waitText("새 보고서")
        val body = synchronized(server) { server.reports.values.single().body }
        assertEquals(listOf("해양 플라스틱", "pc", "deep"), listOf(body.topic, body.viewport, body.depth))
        assertEquals("token-9", synchronized(server) { server.devices[prefs.deviceId] })
        assertEquals("생성 시작 — 백그라운드 진행", ShadowToast.getTextOfLatestToast())
    }
}
