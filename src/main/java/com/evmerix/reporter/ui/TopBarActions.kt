/*
 * Builds trailing top-bar controls in Compose that read and write MutableState owned by the
 * caller. The private RowScope function shows three things: a theme button whose icon follows the
 * current mode string, a three-item mode menu that reports the chosen mode through a callback, and
 * a refresh button that launches a reload. The TopBarActions class keeps its dependencies as
 * fields. When invoked, it shows an overflow button and a dropdown filled by ReportMenuContent.
 * Each menu opens and closes only by flipping the Boolean state passed in.
 */
package com.evmerix.reporter.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.ReportSummary
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callers pass state holders rather than values, so clicks here update state that the enclosing
 * screen also reads.
 */
@Composable
private fun RowScope.TopBarActions(
    scope: CoroutineScope,
    repo: Repository,
    themeMenuOpen: MutableState<Boolean>,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
    loading: MutableState<Boolean>,
    errMsg: MutableState<String?>,
    reports: MutableState<List<ReportSummary>>,
) {
    // This lambda is remembered without keys, so the same instance is reused across
    // recompositions.
    val onOpenMenu: () -> Unit = remember { { themeMenuOpen.value = true } }
    IconButton(onClick = onOpenMenu) {
        // "light" and "dark" get their own icons, and any other value, such as "system", falls
        // back to Brightness6.
        Icon(
            imageVector = when (themeMode) {
                "light" -> Icons.Default.LightMode
                "dark" -> Icons.Default.DarkMode
                else -> Icons.Default.Brightness6
            },
            contentDescription = "테마",
        )
    }
    val onDismiss: () -> Unit = remember { { themeMenuOpen.value = false } }
    DropdownMenu(
        expanded = themeMenuOpen.value,
        onDismissRequest = onDismiss,
    ) {
        // Each item first reports its mode through the callback and then closes the menu, and it
        // is remembered again only when the callback changes.
        val onSelectSystem: () -> Unit = remember(onThemeModeChange) {
            {
                onThemeModeChange("system")
                themeMenuOpen.value = false
            }
        }
        DropdownMenuItem(
            text = { Text("시스템") },
            leadingIcon = { Icon(Icons.Default.Brightness6, null) },
            onClick = onSelectSystem,
        )
        val onSelectLight: () -> Unit = remember(onThemeModeChange) {
            {
                onThemeModeChange("light")
                themeMenuOpen.value = false
            }
        }
        DropdownMenuItem(
            text = { Text("라이트") },
            leadingIcon = { Icon(Icons.Default.LightMode, null) },
            onClick = onSelectLight,
        )
        val onSelectDark: () -> Unit = remember(onThemeModeChange) {
            {
                onThemeModeChange("dark")
                themeMenuOpen.value = false
            }
        }
        DropdownMenuItem(
            text = { Text("다크") },
            leadingIcon = { Icon(Icons.Default.DarkMode, null) },
            onClick = onSelectDark,
        )
    }
    // Recreated only when scope or repo changes, this handler launches load in that scope with
    // setters that write loading, error and the report list into the caller's state.
    val onRefreshClick: () -> Unit = remember(scope, repo) {
        {
            scope.launch {
                load(repo, { loading.value = it }, { errMsg.value = it }, { reports.value = it })
            }
        }
    }
    IconButton(onClick = onRefreshClick) {
        Icon(Icons.Default.Refresh, contentDescription = "새로고침")
    }
}

/**
 * Top app bar actions for the report screen: a menu button and the dropdown menu it opens.
 */
internal class TopBarActions(
    private val menuOpen: MutableState<Boolean>,
    private val onOpenVersions: () -> Unit,
    private val repo: Repository,
    private val reportSlug: String,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val errMsg: MutableState<String?>,
    private val data: MutableState<ReportResponse?>,
    private val deleteConfirm: MutableState<Boolean>,
) {
    /**
     * Renders the top-bar trailing slot (menu button + dropdown).
     */
    @Composable
    operator fun invoke(slot: RowScope) {
        // Opening only sets the shared flag, which the DropdownMenu below reads as expanded.
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(imageVector = Icons.Default.MoreVert, contentDescription = "메뉴")
        }
        val onDismissMenu = remember { { menuOpen.value = false } }
        // The shared states are handed on to ReportMenuContent so that its items can change this
        // screen's state.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = onDismissMenu,
        ) { ReportMenuContent(onOpenVersions, repo, reportSlug, ctx, scope, menuOpen, loading, errMsg, data, deleteConfirm) }
    }
}
