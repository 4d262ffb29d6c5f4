/*
 * Gives every UI test its own server and wiring. The @Before hook runs ahead of any launch, so the
 * activity reads the test server's address, and @After stops the server. Tests reach server state
 * directly and only inside synchronized(server), as the helpers here do. They wait through
 * waitUntil, whose 30 second limit covers slow first use.
 */
package com.evmerix.reporter

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import com.evmerix.reporter.data.CreateReportBody
import com.evmerix.reporter.data.Prefs
import com.evmerix.reporter.server.ReportServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.swing.SwingUtilities

/**
 * Starts the report server stand-in on 127.0.0.1, points the app's api_base setting at it, and
 * launches MainActivity the way Android does, its content rendered by the Compose test host.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    // Effects resume on the composing thread, as on Android's main thread, not on the I/O thread.
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)
    lateinit var server: ReportServer

    /**
     * Subclasses override this to start a server with other settings.
     */
    open fun newServer() = ReportServer()

    @Before
    fun startServer() {
        server = newServer().start()
        prefs.apiBase = server.base
    }

    @After
    fun stopServer() = server.stop()

    fun launch(intent: Intent? = null): MainActivity {
        // setup() drives the activity to resumed. Its content must be set by then, since the !!
        // below throws on null.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Compose composes on the AWT thread (made anew after an idle spell); the Android objects
        // made there want a Looper.
        SwingUtilities.invokeAndWait { if (Looper.myLooper() == null) Looper.prepare() }
        compose.setContent { activity.content!!() }
        return activity
    }

    /** Registers this device and has the server write a report for it; returns its id. */
    fun seedReport(topic: String, viewport: String = "responsive", depth: String = "medium", wait: Boolean = true): String {
        // putIfAbsent registers the device without a token and does not overwrite one already
        // stored. The report is created by calling the server directly, not over HTTP; with wait,
        // the loop polls every 20 ms until the report leaves "pending".
        synchronized(server) { server.devices.putIfAbsent(prefs.deviceId, null) }
        val id = server.createReport(CreateReportBody(prefs.deviceId, topic, viewport, depth)).report_id
        while (wait && synchronized(server) { server.reports[id]!!.status } == "pending") Thread.sleep(20)
        return id
    }

    /** Waits long enough for the first use of a class in the sandbox, which instruments it. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    fun waitFor(matcher: SemanticsMatcher) = waitUntil {
        // The unmerged tree is searched so that text inside merged nodes, such as buttons, is also
        // found.
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitText(text: String) = waitFor(hasText(text, substring = true))
}
