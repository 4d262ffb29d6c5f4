/*
 * Wraps one private SharedPreferences file holding the device id, API base, push token, last seen
 * build and theme. Every setter uses apply, so reads in the same process see the new value at once
 * while the disk write happens later.
 */
package com.evmerix.reporter.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Persistent app/user preferences.
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("reporter", Context.MODE_PRIVATE)

    /** Stable random device id, generated when none is stored. */
    val deviceId: String
        get() {
            val existing = sp.getString(KEY_DEVICE_ID, null)
            // A blank stored id counts as missing and is replaced rather than returned.
            if (!existing.isNullOrBlank()) return existing
            val generated = UUID.randomUUID().toString()
            sp.edit().putString(KEY_DEVICE_ID, generated).apply()
            return generated
        }

    /**
     * A built-in default is returned until a value has been stored.
     */
    var apiBase: String
        get() = sp.getString(KEY_API_BASE, null)
            ?: "https://reporter-api.example"
        set(value) {
            // Trimmed and stripped of trailing slashes, so " base// " is stored as "base" and
            // paths can be appended with a single slash.
            sp.edit().putString(KEY_API_BASE, value.trim().trimEnd('/')).apply()
        }

    var fcmToken: String?
        get() = sp.getString(KEY_FCM_TOKEN, null)
        set(value) {
            sp.edit().putString(KEY_FCM_TOKEN, value).apply()
        }

    /** Last known build_id. 0 = none recorded yet. */
    var lastKnownBuildId: Long
        get() = sp.getLong(KEY_LAST_BUILD_ID, 0L)
        set(value) {
            // AppUpdater treats 0 as never checked, so storing 0 makes the next check record the
            // build instead of prompting.
            sp.edit().putLong(KEY_LAST_BUILD_ID, value).apply()
        }

    /** Theme preference, "system" by default. */
    fun getThemeMode(): String = sp.getString(KEY_THEME, "system") ?: "system"

    fun setThemeMode(value: String) {
        sp.edit().putString(KEY_THEME, value).apply()
    }

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_API_BASE = "api_base"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_LAST_BUILD_ID = "last_known_build_id"
        private const val KEY_THEME = "theme_mode"
    }
}
