package com.evmerix.reporter.data

import android.content.Context

class Repository(context: Context) {
    val prefs: Prefs = Prefs(context)
    /**
     * Built anew on each access, so apiBase changes apply on next use.
     */
    val api: Api get() = Api(prefs.apiBase)
}
