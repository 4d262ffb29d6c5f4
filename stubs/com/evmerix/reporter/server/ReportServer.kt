// Stand-in for the report server. The real one writes reports with a language model, searches the web,
// checks facts and sends pushes; none of that is rebuilt. This is a small in-memory server on 127.0.0.1
// that answers every call of the app's Api for real: devices and their push tokens, reports per device
// with messages, versions and sections, refine and auto-correct streams, verdicts worked out plainly
// from a section's text, and the app's latest build for the self-update.
package com.evmerix.reporter.server

import com.evmerix.reporter.data.CreateReportBody
import com.evmerix.reporter.data.CreateReportResponse
import com.evmerix.reporter.data.RefineBody
import com.evmerix.reporter.data.ReportDetail
import com.evmerix.reporter.data.ReportListResponse
import com.evmerix.reporter.data.ReportMessage
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.ReportSummary
import com.evmerix.reporter.data.ReportVersion
import com.evmerix.reporter.data.ReportVersionHtmlResponse
import com.evmerix.reporter.data.ReportVersionsResponse
import com.evmerix.reporter.data.SectionVerify
import com.evmerix.reporter.data.StreamEvent
import com.evmerix.reporter.data.VerifyBody
import com.evmerix.reporter.data.VerifyClaim
import com.evmerix.reporter.data.VerifyResponse
import com.evmerix.reporter.data.VerifySource
import com.evmerix.reporter.data.VersionResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * [generateDelayMs]: how long a new report stays pending before it is written; [stepDelayMs]: the
 * pause between a refine's steps, during which the report is "refining" and can be aborted.
 */
class ReportServer(port: Int = 0, private val generateDelayMs: Long = 300, private val stepDelayMs: Long = 0) {
    class HttpError(val code: Int, message: String) : Exception(message)

    class Section(val id: String, val heading: String, var text: String)

    class Version(val messageId: Long, val html: String, val request: String?, val cost: Double, val durationMs: Long, val at: Long)

    class Verdict(val result: VerifyResponse, val text: String, val at: Long)

    class Report(val id: String, val deviceId: String, val body: CreateReportBody, val createdAt: Long) {
        var status = "pending"
        var error: String? = null
        var updatedAt = createdAt
        var lastEditor: String? = null
        var aborted = false
        val sections = mutableListOf<Section>()
        val versions = mutableListOf<Version>()
        val messages = mutableListOf<ReportMessage>()
        val verdicts = mutableMapOf<String, Verdict>()
    }

    private class Build(val id: Long, val apk: ByteArray, val statedSize: Long)

    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    private val daemons = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var nextMessageId = 1L
    private var build: Build? = null

    /** Device id to its push token (null until one is registered). */
    val devices = LinkedHashMap<String, String?>()
    val reports = LinkedHashMap<String, Report>()
    val base: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = daemons
        http.createContext("/") { ex -> handle(ex) }
    }

    fun start() = apply { http.start() }

    fun stop() {
        http.stop(0)
        timer.shutdownNow()
        daemons.shutdownNow()
    }

    /** Publishes the app's latest build; [statedSize] is the size the version call announces. */
    fun publishBuild(id: Long, apk: ByteArray, statedSize: Long = apk.size.toLong()) = synchronized(this) {
        build = Build(id, apk, statedSize)
    }

    /** The report's generation failed with [message], as the language model's failure would end it. */
    fun fail(id: String, message: String) = synchronized(this) {
        val r = report(id)
        r.status = "error"
        r.error = message
        r.updatedAt = now()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/").trim('/').split('/')
            val body = ex.requestBody.readBytes().decodeToString()
            route(ex, ex.requestMethod, path, body)
        } catch (e: HttpError) {
            reply(ex, e.code, "application/json", """{"error":${json.encodeToString(e.message)}}""")
        } catch (e: Exception) {
            reply(ex, 500, "application/json", """{"error":${json.encodeToString(e.toString())}}""")
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, method: String, p: List<String>, body: String) {
        // The route's shape: the report id or build id is "*", a version index "#".
        val key = method + " " + p.mapIndexed { i, s ->
            when {
                i == 1 && (p[0] == "reports" || p[0] == "apk") -> "*"
                i == 3 && p[2] == "versions" -> "#"
                else -> s
            }
        }.joinToString("/")
        val id = p.getOrNull(1)
        when (key) {
            "GET version" -> send(ex, synchronized(this) {
                val b = build ?: throw HttpError(404, "no build published")
                VersionResponse(b.id, b.statedSize, "/api/apk/${b.id}")
            })
            "GET apk/*" -> {
                val b = synchronized(this) { build?.takeIf { it.id.toString() == id } } ?: throw HttpError(404, "no such build")
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, b.apk.size.toLong())
                ex.responseBody.write(b.apk)
            }
            "POST devices" -> {
                val o = json.parseToJsonElement(body).jsonObject
                val device = o["device_id"]?.jsonPrimitive?.contentOrNull ?: throw HttpError(400, "device_id missing")
                val token = o["fcm_token"]?.jsonPrimitive?.contentOrNull
                synchronized(this) { devices[device] = token ?: devices[device] }
                reply(ex, 200, "application/json", "{}")
            }
            "GET reports" -> {
                val device = query(ex)["device_id"] ?: throw HttpError(400, "device_id missing")
                send(ex, synchronized(this) {
                    if (device !in devices) throw HttpError(404, "unknown device")
                    ReportListResponse(reports.values.filter { it.deviceId == device }.sortedByDescending { it.updatedAt }.map(::summary))
                })
            }
            "POST reports" -> send(ex, createReport(json.decodeFromString(body)))
            "GET reports/*" -> send(ex, synchronized(this) { response(report(id!!)) })
            "DELETE reports/*" -> synchronized(this) { report(id!!); reports.remove(id) }.let { reply(ex, 200, "application/json", "{}") }
            "GET reports/*/html" -> reply(ex, 200, "text/html; charset=utf-8", synchronized(this) { report(id!!).versions.lastOrNull()?.html ?: "" })
            "GET reports/*/versions" -> send(ex, synchronized(this) {
                ReportVersionsResponse(report(id!!).versions.mapIndexed { i, v ->
                    ReportVersion(v.messageId, i, v.request, v.cost, v.durationMs, v.at)
                })
            })
            "GET reports/*/versions/#" -> send(ex, synchronized(this) {
                val v = report(id!!).versions.getOrNull(p[3].toInt()) ?: throw HttpError(404, "no such version")
                ReportVersionHtmlResponse(v.messageId, v.html, v.at, v.cost, v.durationMs)
            })
            "POST reports/*/verify" -> send(ex, verify(id!!, json.decodeFromString<VerifyBody>(body).section_id))
            "POST reports/*/refine" -> stream(ex) { emit -> refine(id!!, json.decodeFromString<RefineBody>(body).message, emit) }
            "POST reports/*/auto-correct" -> stream(ex) { emit -> autoCorrect(id!!, json.decodeFromString<VerifyBody>(body).section_id, emit) }
            "POST reports/*/refine/abort", "POST reports/*/refine/recover" -> {
                synchronized(this) {
                    val r = report(id!!)
                    if (p[3] == "abort" && r.status != "refining") throw HttpError(409, "not refining")
                    r.aborted = true
                    r.status = "done"
                }
                reply(ex, 200, "application/json", "{}")
            }
            else -> throw HttpError(404, "no route: $method ${ex.requestURI.path}")
        }
    }

    /** Stores a report as pending for a registered device; it is written after [generateDelayMs]. */
    fun createReport(body: CreateReportBody): CreateReportResponse = synchronized(this) {
        if (body.device_id !in devices) throw HttpError(400, "unknown device")
        if (body.topic.trim().length < 3) throw HttpError(400, "topic too short")
        val r = Report(UUID.randomUUID().toString().take(8), body.device_id, body, now())
        reports[r.id] = r
        timer.schedule({ generate(r) }, generateDelayMs, TimeUnit.MILLISECONDS)
        CreateReportResponse(r.id, r.status)
    }

    private fun generate(r: Report) = synchronized(this) {
        if (r.status != "pending") return@synchronized
        val topic = r.body.topic.trim()
        val headings = listOf("개요", "핵심 내용", "전망", "근거").take(
            when (r.body.depth) { "shallow" -> 2; "deep" -> 4; else -> 3 },
        )
        headings.forEachIndexed { i, h ->
            r.sections += Section("s${i + 1}", h, "$topic: $h. $topic 에 관한 $h 을 정리했다.")
        }
        snapshot(r, null, "보고서 작성", "model", 1200)
        r.status = "done"
    }

    private fun refine(id: String, message: String, emit: (StreamEvent) -> Unit) {
        val r = begin(id)
        emit(StreamEvent("step", label = "요청 분석", detail = message))
        val hit = synchronized(this) { r.sections.filter { message.contains(it.id) || message.contains(it.heading) } }
        val changed = hit.map { it.id }
        val added = if (hit.isEmpty()) listOf("s${synchronized(this) { r.sections.size } + 1}") else emptyList()
        for (s in changed) if (!step(r, emit, StreamEvent("step", label = "섹션 수정", detail = s))) return
        for (s in added) if (!step(r, emit, StreamEvent("step", label = "섹션 추가", detail = s))) return
        synchronized(this) {
            hit.forEach { it.text += " " + message.trimEnd('.') + "." }
            added.forEach { r.sections += Section(it, message.take(20), message.trimEnd('.') + ".") }
            finish(r, message, "user", changed, added, emit)
        }
    }

    private fun autoCorrect(id: String, sectionId: String, emit: (StreamEvent) -> Unit) {
        val r = begin(id)
        val verdict = synchronized(this) { r.verdicts[sectionId] }
        val refuted = verdict?.result?.claims?.filter { it.status != "verified" }?.map { it.claim }.orEmpty()
        if (refuted.isEmpty()) {
            synchronized(this) { r.status = "done" }
            emit(StreamEvent("error", message = "no refuted claim to correct in $sectionId"))
            return
        }
        if (!step(r, emit, StreamEvent("step", label = "검증 결과 반영", detail = "${refuted.size}개 주장 삭제"))) return
        synchronized(this) {
            val s = r.sections.first { it.id == sectionId }
            val kept = sentences(s.text).filter { it !in refuted }
            s.text = (kept.ifEmpty { listOf("${r.body.topic.trim()}: ${s.heading}") }).joinToString(" ") { "$it." }
            finish(r, null, "verify", listOf(sectionId), emptyList(), emit)
        }
    }

    /** Marks [id] refining; only a finished report can be refined. */
    private fun begin(id: String): Report = synchronized(this) {
        val r = report(id)
        if (r.status != "done") throw HttpError(409, "report is ${r.status}")
        r.status = "refining"
        r.aborted = false
        r.updatedAt = now()
        r
    }

    /** Waits [stepDelayMs] then emits [event]; false, with an error event, when the refine was aborted. */
    private fun step(r: Report, emit: (StreamEvent) -> Unit, event: StreamEvent): Boolean {
        val until = System.currentTimeMillis() + stepDelayMs
        while (System.currentTimeMillis() < until && !synchronized(this) { r.aborted }) Thread.sleep(10)
        if (synchronized(this) { r.aborted }) {
            emit(StreamEvent("error", message = "aborted"))
            return false
        }
        emit(event)
        return true
    }

    private fun finish(r: Report, request: String?, editor: String, changed: List<String>, added: List<String>, emit: (StreamEvent) -> Unit) {
        if (request != null) r.messages += ReportMessage(nextMessageId++, "user", request, false, 0.0, null, now())
        val v = snapshot(r, request, "섹션 ${changed.size}개 수정, ${added.size}개 추가", editor, 800)
        r.status = "done"
        emit(StreamEvent("done", report_id = r.id, cost_usd = v.cost, duration_ms = v.durationMs, changed_section_ids = changed, added_section_ids = added))
    }

    /** Stores the report's current sections as a new version, with the assistant's message. */
    private fun snapshot(r: Report, request: String?, note: String, editor: String, durationMs: Long): Version {
        val html = render(r)
        val cost = html.length / 1_000_000.0
        val m = ReportMessage(nextMessageId++, "assistant", note, true, cost, durationMs, now())
        r.messages += m
        val v = Version(m.id, html, request, cost, durationMs, m.created_at)
        r.versions += v
        r.lastEditor = editor
        r.updatedAt = v.at
        return v
    }

    /** Claims are the section's sentences; one that names the topic is verified, any other refuted. */
    private fun verify(id: String, sectionId: String): VerifyResponse = synchronized(this) {
        val r = report(id)
        val s = r.sections.firstOrNull { it.id == sectionId } ?: throw HttpError(404, "no section $sectionId")
        val topic = r.body.topic.trim()
        val claims = sentences(s.text).map { c ->
            if (c.contains(topic)) VerifyClaim(c, "verified", "주제와 일치", listOf(VerifySource("$base/api/reports/$id/html#$sectionId", s.heading, c)))
            else VerifyClaim(c, "refuted", "주제와 무관한 주장")
        }
        val ok = claims.count { it.status == "verified" }
        val verdict = when (ok) { claims.size -> "verified"; 0 -> "refuted"; else -> "partial" }
        val result = VerifyResponse(sectionId, verdict, ok.toDouble() / claims.size.coerceAtLeast(1), "주장 ${claims.size}개 중 ${ok}개 확인", claims, 0.0001 * claims.size, 300)
        r.verdicts[sectionId] = Verdict(result, s.text, now())
        result
    }

    private fun sentences(text: String) = text.split('.').map { it.trim() }.filter { it.isNotEmpty() }

    private fun render(r: Report): String = buildString {
        val width = when (r.body.viewport) { "mobile" -> "420px"; "pc" -> "960px"; else -> "100%" }
        append("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
        append("<title>${esc(r.body.topic.trim())}</title><style>body{max-width:$width;margin:auto;font-family:sans-serif}")
        append(".changed{outline:2px solid #e0a000}.added{outline:2px solid #2a9d8f}.chip{margin-left:8px;font-size:small}</style></head><body>")
        append("<h1>${esc(r.body.topic.trim())}</h1>")
        for (s in r.sections) {
            append("<section id=\"${s.id}\"><h2>${esc(s.heading)}</h2><p>${esc(s.text)}</p>")
            append("<button onclick=\"ReporterBridge.onVerifyClick('${s.id}')\">검증</button><span class=\"chip\"></span></section>")
        }
        append("<script>window.__reporterSetVerifyChip=function(id,v){var c=document.querySelector('#'+id+' .chip');")
        append("if(c)c.textContent=(v.verdict||'')+(v.isStale?' (stale)':'')};")
        append("window.__reporterMarkChanged=function(id,k){var s=document.getElementById(id);if(s)s.classList.add(k)};")
        append("window.__reporterClearChanged=function(){document.querySelectorAll('.changed,.added')")
        append(".forEach(function(s){s.classList.remove('changed','added')})};</script></body></html>")
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun report(id: String) = reports[id] ?: throw HttpError(404, "no report $id")

    private fun summary(r: Report) = ReportSummary(
        r.id, r.body.topic.trim(), r.body.viewport, r.body.depth, r.status, r.versions.sumOf { it.cost }, r.createdAt, r.updatedAt,
    )

    private fun response(r: Report) = ReportResponse(
        ReportDetail(
            r.id, r.deviceId, r.body.topic.trim(), r.body.topic, r.body.viewport, r.body.depth, r.versions.lastOrNull()?.html ?: "",
            "stand-in", r.status, r.error, r.versions.sumOf { it.cost }, r.createdAt, r.updatedAt, r.versions.size, r.lastEditor,
        ),
        r.messages.toList(),
        r.sections.map { s ->
            val v = r.verdicts[s.id]
            SectionVerify(s.id, v?.result?.verdict, v?.result?.confidence, v?.result?.claims?.map { it.claim }.orEmpty(), v?.at, v?.result?.cost_usd ?: 0.0, v != null && v.text != s.text)
        },
    )

    private fun stream(ex: HttpExchange, body: ((StreamEvent) -> Unit) -> Unit) {
        // The answer starts with the first event, so a refused refine is a plain HTTP error.
        var started = false
        val out = ex.responseBody
        body { event ->
            if (!started) {
                ex.responseHeaders.add("Content-Type", "application/x-ndjson")
                ex.sendResponseHeaders(200, 0)
                started = true
            }
            out.write((json.encodeToString(event) + "\n").toByteArray())
            out.flush()
        }
    }

    private inline fun <reified T> send(ex: HttpExchange, value: T) = reply(ex, 200, "application/json", json.encodeToString(value))

    private fun reply(ex: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun now() = System.currentTimeMillis() / 1000
}
