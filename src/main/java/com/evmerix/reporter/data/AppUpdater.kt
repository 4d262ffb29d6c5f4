/*
 * Drives the in-app update. fetchLatest asks the server for the newest build, and
 * isUpdateAvailable compares its build_id with the lastKnownBuildId stored in Prefs. performUpdate
 * downloads the APK into the cache directory and opens the system installer. That stored id is the
 * shared state: the first check only records it, and launching the installer moves it forward.
 */
package com.evmerix.reporter.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Self-update flow: ask the server for the latest APK build, download it,
 * hand off to the package installer.
 */
class AppUpdater(private val ctx: Context, private val repo: Repository) {

    /**
     * Any failure of the API call, including network errors, becomes null instead of propagating.
     */
    suspend fun fetchLatest(): VersionResponse? = runCatching { repo.api.getVersion() }.getOrNull()

    /** True if [latest] is a newer build than the last known one. */
    fun isUpdateAvailable(latest: VersionResponse): Boolean {
        val last = repo.prefs.lastKnownBuildId
        if (last == 0L) {
            // First launch — record and don't auto-prompt.
            repo.prefs.lastKnownBuildId = latest.build_id
            return false
        }
        // Example: with 41 stored, a server build of 42 gives true, and 41 or lower gives false.
        return latest.build_id > last
    }

    /** Stream APK to cache/reporter-<build>.apk. Returns the file or throws. */
    suspend fun downloadApk(latest: VersionResponse, onProgress: (Long, Long) -> Unit): File {
        val out = File(ctx.cacheDir, "reporter-${latest.build_id}.apk")
        // A finished file from an earlier run is reused, judged only by its byte count matching
        // latest.size.
        if (out.exists() && out.length() == latest.size) return out
        // Writing to a .part file keeps a half-written APK from ever carrying the final name that
        // the reuse check trusts.
        val tmp = File(ctx.cacheDir, "reporter-${latest.build_id}.apk.part")
        repo.api.downloadApk(latest.url, tmp, onProgress)
        val got = tmp.length()
        // A wrong-sized transfer is deleted so the next attempt starts clean; for example, 900
        // bytes received for a 1000-byte build throws.
        if (got != latest.size) {
            tmp.delete()
            error("download size mismatch: got=$got expected=${latest.size}")
        }
        if (out.exists()) out.delete()
        // renameTo reports failure by returning false, so it is turned into an exception here.
        if (!tmp.renameTo(out)) error("rename failed")
        return out
    }

    /** Trigger the package installer. */
    fun launchInstall(apk: File, latest: VersionResponse) {
        // This authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        val authority = "${ctx.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(ctx, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed when ctx is not an Activity, and the read grant lets the
            // installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        ctx.startActivity(intent)
        // Record the build so the prompt isn't shown again for it.
        repo.prefs.lastKnownBuildId = latest.build_id
    }

    /**
     * Download then install, reporting "downloading", then null once the installer is started, or
     * "error: ..." on failure.
     */
    suspend fun performUpdate(latest: VersionResponse, onState: (String?) -> Unit) {
        // Set before the download starts, because downloadApk suspends until the file is ready.
        onState("downloading")
        try {
            // download progress is not reported
            val apkFile = downloadApk(latest) { _, _ -> }
            launchInstall(apkFile, latest)
            onState(null)
        } catch (e: Exception) {
            // The class name stands in when the message is null.
            onState("error: ${e.message ?: e::class.java.simpleName}")
        }
    }
}
