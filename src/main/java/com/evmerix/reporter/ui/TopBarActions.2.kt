package com.evmerix.reporter.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evmerix.reporter.data.ReportResponse
import com.evmerix.reporter.data.Repository
import kotlinx.coroutines.CoroutineScope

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
        // Opening only flips menuOpen. The DropdownMenu below reads the same state, so it shows on
        // the next recomposition.
        IconButton(onClick = { menuOpen.value = true }) {
            Icon(imageVector = Icons.Default.MoreVert, contentDescription = "메뉴")
        }
        // remember keeps one dismiss lambda across recompositions, so DropdownMenu gets the same
        // instance each time. Dismissing only closes the menu and leaves the other state alone.
        val onDismissMenu = remember { { menuOpen.value = false } }
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = onDismissMenu,
        ) { ReportScreenMenuContent(onOpenVersions, repo, reportSlug, ctx, scope, menuOpen, loading, errMsg, data, deleteConfirm) }
    }
}
