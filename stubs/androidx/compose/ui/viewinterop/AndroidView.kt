// Stand-in for androidx.compose.ui.viewinterop.AndroidView, which only the Android build of Compose UI
// has: makes the view once through factory with LocalContext, runs update on each recomposition. The
// view itself is not drawn by the desktop renderer.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    // Here the view gets no parent, so it has no attach, measure or layout, unlike in the library.
    Box(modifier)
}
