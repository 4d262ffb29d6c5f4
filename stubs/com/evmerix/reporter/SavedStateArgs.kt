// Stand-in for the Android navigation build's Bundle arguments: in the desktop navigation build a
// back stack entry's arguments are a SavedState, and this lets AppNav read them with getString.
package com.evmerix.reporter

import androidx.savedstate.SavedState
import androidx.savedstate.read

fun SavedState.getString(key: String): String? = read { getStringOrNull(key) }
