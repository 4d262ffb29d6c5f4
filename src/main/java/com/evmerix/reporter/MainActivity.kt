package com.evmerix.reporter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.evmerix.reporter.data.Repository
import com.evmerix.reporter.ui.CreateScreen
import com.evmerix.reporter.ui.HomeScreen
import com.evmerix.reporter.ui.ReportScreen
import com.evmerix.reporter.ui.VersionsScreen

@Composable
fun AppNav(
    repo: Repository,
    initialOpenSlug: String?,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
) {
    val nav = rememberNavController()
    // Deep-link interno: abrir o relatório inicial uma vez ao arrancar.
    val opened = remember { mutableStateOf(false) }
    // The flag limits the deep link to one navigation: a later non-null initialOpenSlug restarts
    // the effect but no longer navigates.
    LaunchedEffect(initialOpenSlug) {
        if (!opened.value && initialOpenSlug != null) {
            opened.value = true
            nav.navigate("report/$initialOpenSlug")
        }
    }
    // Home is the start destination, so a deep-linked report is pushed above it and back returns
    // to home.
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
                slug = slug,
                onBack = { nav.popBackStack() },
                onVersions = { nav.navigate("report/$slug/versions") },
            )
        }
        composable("report/{slug}/versions") { entry ->
            val slug = entry.arguments?.getString("slug") ?: ""
            VersionsScreen(
                repo = repo,
                slug = slug,
                onBack = { nav.popBackStack() },
            )
        }
    }
}
