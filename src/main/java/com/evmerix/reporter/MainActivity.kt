/*
 * Hosts the reporter UI: the activity builds one Repository, reads the saved theme mode and
 * renders AppNav inside a Material theme chosen from that mode. AppNav owns the navigation
 * controller and maps four string routes to screens, all sharing the same repository. A report
 * slug passed in the launching intent is opened once after the graph starts. Theme changes flow up
 * through a callback that saves the mode and updates local state, so the theme recomposes without
 * restarting.
 */
package com.evmerix.reporter

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.ui.CreateScreen
import com.evmerix.reporter.ui.HomeScreen
import com.evmerix.reporter.ui.ReportScreen
import com.evmerix.reporter.ui.VersionsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One instance per activity creation; every screen gets this same object.
        val repo = Repository(applicationContext)
        // Set by the notifications of a finished, refined or auto-corrected report.
        val initialOpenSlug = intent?.getStringExtra("open_report_slug")
        setContent {
            // Read from prefs only on first composition; later changes arrive through the AppNav
            // callback.
            var themeMode by remember { mutableStateOf(repo.prefs.getThemeMode()) }
            // Any stored value other than "dark" or "light" follows the system setting.
            val dark = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                AppNav(repo, initialOpenSlug, themeMode) { mode ->
                    repo.prefs.setThemeMode(mode)
                    themeMode = mode
                }
            }
        }
    }
}

@Composable
fun AppNav(
    repo: Repository,
    initialOpenSlug: String?,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
) {
    val nav = rememberNavController()
    // In-app deep link: open the initial report once at start.
    val opened = remember { mutableStateOf(false) }
    // Keyed on the slug, so the effect runs again only if that value changes, and the flag blocks
    // a second navigation even then.
    LaunchedEffect(initialOpenSlug) {
        if (!opened.value && initialOpenSlug != null) {
            opened.value = true
            // A slug "abc" becomes route "report/abc", pushed on top of "home".
            nav.navigate("report/$initialOpenSlug")
        }
    }
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeScreen(
                repo = repo,
                onCreate = { nav.navigate("create") },
                onOpen = { slug -> nav.navigate("report/$slug") },
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
            )
        }
        composable("create") {
            CreateScreen(
                repo = repo,
                onBack = { nav.popBackStack("home", false) },
                onCreated = { nav.popBackStack() },
            )
        }
        composable("report/{slug}") { entry ->
            val slug = entry.arguments?.getString("slug") ?: ""
            ReportScreen(
                repo = repo,
                reportSlug = slug,
                onBack = { nav.popBackStack() },
                onOpenVersions = { nav.navigate("report/$slug/versions") },
            )
        }
        composable("report/{slug}/versions") { entry ->
            val slug = entry.arguments?.getString("slug") ?: ""
            VersionsScreen(
                repo = repo,
                reportSlug = slug,
                onBack = { nav.popBackStack() },
            )
        }
    }
}
