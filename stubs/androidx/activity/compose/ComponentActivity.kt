// Stand-in for androidx.activity.compose.setContent (the Compose host on Android): keeps the content
// on the activity, wrapped so that LocalContext provides the activity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

/**
 * Unlike the library, this sets no content view and only stores the content.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = { CompositionLocalProvider(LocalContext provides activity, content = content) }
}
