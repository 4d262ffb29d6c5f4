// Stand-in for androidx.compose.ui.platform.LocalContext, which only the Android build of Compose UI has.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
