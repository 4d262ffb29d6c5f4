// Stand-in for androidx.activity.ComponentActivity (the androidx AAR is not served here): a plain
// android.app.Activity that keeps the Compose content given to setContent, for the Compose host
// stand-in to render.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Unlike the library's class, this is not a lifecycle, view model or saved state owner.
 */
open class ComponentActivity : Activity() {
    /** The content passed to setContent, with LocalContext providing this activity. */
    var content: (@Composable () -> Unit)? = null
}
