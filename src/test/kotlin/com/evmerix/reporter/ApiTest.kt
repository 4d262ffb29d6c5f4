/*
 * Runs Api against a locally started ReportServer. It checks decoding defaults, both ways of
 * reading the refine stream, and how stream and HTTP errors surface as IOException messages.
 */
package com.evmerix.reporter

import com.evmerix.reporter.data.Api
import com.evmerix.reporter.data.CreateReportBody
import com.evmerix.reporter.data.RefineBody
import com.evmerix.reporter.data.ReportDetail
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.ReportVersionsResponse
import com.evmerix.reporter.data.VerifyResponse
import com.evmerix.reporter.data.VerifySource
import com.evmerix.reporter.server.ReportServer
import com.evmerix.reporter.ui.formatElapsed
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException

class ApiTest {
    /**
     * JUnit makes a new instance per test, so each test starts its own server and stop ends it.
     */
    private val server = ReportServer().start()
    private val api = Api(server.base)

    @After
    fun stop() = server.stop()

    /**
     * Polls every 20 ms until the server's generation moves the report out of "pending", then
     * returns its id.
     */
    private fun report(): String = runBlocking {
        api.registerDevice("d1")
        val id = api.createReport(CreateReportBody("d1", "화성 탐사", "pc", "medium")).report_id
        while (api.getReport(id).report.status == "pending") Thread.sleep(20)
        id
    }

    @Test
    fun absentKeysDecodeToTheirDefaults() {
        // The JSON lacks status, error_message, version, last_editor and slug, and carries an
        // unknown "extra" key that the shared json ignores.
        val detail = Api.json.decodeFromString<ReportDetail>(
            """{"id":"a","device_id":"d","title":"t","topic":"t","viewport":"pc","depth":"deep","current_html":"",
               "claude_model":"m","total_cost_usd":0.5,"created_at":1,"updated_at":2,"extra":true}""",
        )
        // slug is expected to come out equal to the id, "a".
        assertEquals(listOf("done", null, null, null, "a"), listOf(detail.status, detail.error_message, detail.version, detail.last_editor, detail.slug))
        assertEquals(emptyList<Any>(), Api.json.decodeFromString<ReportVersionsResponse>("{}").versions)
        assertEquals(VerifySource(), Api.json.decodeFromString<VerifySource>("{}"))
        val verify = Api.json.decodeFromString<VerifyResponse>("""{"section_id":"s1","verdict":"partial","confidence":0.5,"summary":"","claims":[]}""")
        assertEquals(0.0 to 0L, verify.cost_usd to verify.duration_ms)
        // A ReportResponse made of only report and an empty messages list is expected to be
        // rejected.
        assertThrows(SerializationException::class.java) {
            Api.json.decodeFromString<ReportResponse>("""{"report":${Api.json.encodeToString(detail)},"messages":[]}""")
        }
    }

    @Test
    fun refineStreamHandsOverEachEventAndReturnsTheDoneOne() = runBlocking {
        val id = report()
        val seen = mutableListOf<String>()
        // The callback sees every event type in order, while the return value is only the final
        // done event.
        val done = api.refineReportStream(id, RefineBody("전망 보강")) { type, _ -> seen += type }
        assertEquals(listOf("step", "step", "done"), seen)
        assertEquals(listOf("s3"), done.parseChangedSections())
        assertEquals(emptyList<String>(), done.added_section_ids)
        // refineReport hands over all events with done last; this second refine is expected to add
        // s4.
        val events = api.refineReport(id, RefineBody("새 관점")).toList()
        assertEquals(listOf("step", "step", "done"), events.map { it.type })
        assertEquals(listOf("s4"), events.last().added_section_ids)
    }

    @Test
    fun errorEventsAndServerErrorsThrowTheirMessage() = runBlocking {
        val id = report()
        // The inner runBlocking is needed because assertThrows takes a plain lambda. The first
        // message comes from a stream error event, the next two from HTTP error bodies, and the
        // last is thrown only once toList collects.
        val stream = assertThrows(IOException::class.java) { runBlocking { api.refineFromVerify(id, "s1") { _, _ -> } } }
        assertEquals("no refuted claim to correct in s1", stream.message)
        val missing = assertThrows(IOException::class.java) { runBlocking { api.getReport("nope") } }
        assertEquals("no report nope", missing.message)
        api.registerDevice("d1")
        val pending = api.createReport(CreateReportBody("d1", "토성 고리", "pc", "deep")).report_id
        val refused = assertThrows(IOException::class.java) { runBlocking { api.refineReport(pending, RefineBody("x")).toList() } }
        assertEquals("report is pending", refused.message)
    }

    @Test
    fun elapsedTimeReadsInMinutesAndSeconds() {
        // Whole minutes drop the seconds: 120 reads as minutes only, while 125 shows both minutes
        // and seconds.
        assertEquals(listOf("59초 경과", "2분 경과", "2분 5초 경과"), listOf(59L, 120L, 125L).map(::formatElapsed))
    }
}
