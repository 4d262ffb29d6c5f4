/*
 * Launches the app, waits until no progress indicator is left, then prints the unmerged semantics
 * tree and saves the root as a PNG. The capture must come after the wait, or it shows the loading
 * state.
 */
package com.evmerix.reporter

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import java.io.File
import javax.imageio.ImageIO

/**
 * The start (README): MainActivity launched by Robolectric, talking to the report server stand-in,
 * its first screen printed and written to target/home.png.
 */
class StartApp : AppHarness() {
    @Test
    fun start() {
        launch()
        waitUntil { !isLoading() }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val png = File("target/home.png")
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", png)
        println("home screen written to ${png.path}")
    }

    /**
     * Any node that defines ProgressBarRangeInfo counts as loading, and Compose progress
     * indicators set it even when they are indeterminate.
     */
    private fun isLoading() =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isNotEmpty()
}
