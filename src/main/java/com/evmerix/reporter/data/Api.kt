/*
 * Wraps every call the app makes to the report server. Each method builds a path under
 * "<base>/api/", and every request ends in open, which turns any non-2xx status into an
 * IOException. Plain calls go through send, which reads the whole body on the I/O dispatcher and
 * decodes it with the shared json. Refine and auto-correct go through events, a cold flow of one
 * JSON event per line; callers either get the events directly or let result fold them into the
 * final "done" event. downloadApk resolves its own URL and streams the bytes into a file.
 */
package com.evmerix.reporter.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the report server's JSON API under "<base>/api/". A non-2xx answer throws an
 * IOException carrying the server's "error" text.
 */
class Api(private val base: String) {

    suspend fun getVersion(): VersionResponse = get("version")

    /**
     * The url is resolved against base by java.net.URL rules, so an absolute link is used as it
     * is. total is -1 when the server sends no length, and onProgress gets the running count after
     * every chunk; for example, a first read of 16384 bytes reports (16384, total).
     */
    suspend fun downloadApk(url: String, file: File, onProgress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        val c = open("GET", URL(URL(base), url), null)
        val total = c.contentLengthLong
        var read = 0L
        c.inputStream.use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    read += n
                    onProgress(read, total)
                }
            }
        }
    }

    /**
     * A null token is still sent, as a JSON null under fcm_token.
     */
    suspend fun registerDevice(deviceId: String, fcmToken: String? = null) {
        send<Unit>("POST", "devices", buildJsonObject {
            put("device_id", deviceId)
            put("fcm_token", fcmToken)
        }.toString())
    }

    /**
     * Only the device id is URL-encoded here; the slug paths below insert the slug as given, so a
     * slug must already be URL-safe.
     */
    suspend fun listReports(deviceId: String): List<ReportSummary> =
        get<ReportListResponse>("reports?device_id=" + URLEncoder.encode(deviceId, "UTF-8")).reports

    suspend fun createReport(body: CreateReportBody): CreateReportResponse =
        send("POST", "reports", json.encodeToString(body))

    suspend fun getReport(slug: String): ReportResponse = get("reports/$slug")

    suspend fun deleteReport(slug: String) = send<Unit>("DELETE", "reports/$slug", null)

    suspend fun listVersions(slug: String): List<ReportVersion> =
        get<ReportVersionsResponse>("reports/$slug/versions").versions

    suspend fun getVersionHtml(slug: String, versionIndex: Int): ReportVersionHtmlResponse =
        get("reports/$slug/versions/$versionIndex")

    suspend fun verifyReport(slug: String, section: String): VerifyResponse =
        send("POST", "reports/$slug/verify", json.encodeToString(VerifyBody(section)))

    suspend fun refineAbort(slug: String) = send<Unit>("POST", "reports/$slug/refine/abort", null)

    suspend fun refineForceRecover(slug: String) = send<Unit>("POST", "reports/$slug/refine/recover", null)

    /** The refine stream, one StreamEvent per event. */
    fun refineReport(slug: String, body: RefineBody): Flow<StreamEvent> =
        events("reports/$slug/refine", json.encodeToString(body)).map { it.first }

    /** The auto-correct stream of one verified section, one StreamEvent per event. */
    fun autoCorrectReport(slug: String, sectionId: String): Flow<StreamEvent> =
        events("reports/$slug/auto-correct", json.encodeToString(VerifyBody(sectionId))).map { it.first }

    /** Hands each refine event to [onEvent] as it arrives; returns the final "done" event. */
    suspend fun refineReportStream(slug: String, body: RefineBody, onEvent: (String, String) -> Unit): StreamEvent =
        result(events("reports/$slug/refine", json.encodeToString(body)), onEvent)

    /** Like [refineReportStream], for the auto-correct of one verified section. */
    suspend fun refineFromVerify(slug: String, sectionId: String, onEvent: (String, String) -> Unit): StreamEvent =
        result(events("reports/$slug/auto-correct", json.encodeToString(VerifyBody(sectionId))), onEvent)

    /**
     * Each event reaches onEvent before it is checked, so the caller also sees an error event.
     * Throwing inside collect cancels the flow, which closes the reader. The last "done" seen is
     * returned, or an IOException is thrown if the stream closed without one.
     */
    private suspend fun result(events: Flow<Pair<StreamEvent, String>>, onEvent: (String, String) -> Unit): StreamEvent {
        var done: StreamEvent? = null
        events.collect { (event, raw) ->
            onEvent(event.type, raw)
            if (event.type == "error") throw IOException(event.message ?: "refine failed")
            if (event.type == "done") done = event
        }
        return done ?: throw IOException("stream ended without a result")
    }

    /** The stream's events, each with its JSON text: one JSON object a line. */
    private fun events(path: String, body: String): Flow<Pair<StreamEvent, String>> = flow {
        // The POST is made only when the flow is collected, and each collection posts again.
        // flowOn keeps the blocking reads on the I/O dispatcher while events reach the collector
        // in its own context.
        val c = open("POST", url(path), body)
        c.inputStream.bufferedReader().use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                // A line that is not a valid StreamEvent throws out of the collector.
                emit(json.decodeFromString<StreamEvent>(line) to line)
            }
        }
    }.flowOn(Dispatchers.IO)

    private suspend inline fun <reified T> get(path: String): T = send("GET", path, null)

    private suspend inline fun <reified T> send(method: String, path: String, body: String?): T {
        val text = withContext(Dispatchers.IO) {
            open(method, url(path), body).inputStream.use { it.readBytes().decodeToString() }
        }
        // For Unit the body is still read in full but not decoded, so an empty reply causes no
        // error.
        return if (T::class == Unit::class) Unit as T else json.decodeFromString(text)
    }

    /**
     * base is joined with "/api/", so a base ending in "/" would give "//api/".
     */
    private fun url(path: String) = URL("$base/api/$path")

    private fun open(method: String, url: URL, body: String?): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading responseCode is what sends the request, which is why the body is written first.
        if (c.responseCode !in 200..299) {
            val text = c.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
            // For example, {"error":"no report nope"} gives the message "no report nope". A
            // missing stream, non-JSON text or an absent field gives "HTTP <code>" instead.
            val message = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
            throw IOException(message ?: "HTTP ${c.responseCode}")
        }
        return c
    }

    companion object {
        /**
         * Keys with no matching property are dropped rather than failing the decode; the tests
         * decode with this same instance.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
