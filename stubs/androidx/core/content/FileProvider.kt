// Stand-in for androidx.core.content.FileProvider (the androidx AAR is not served here): the provider
// the manifest declares, and getUriForFile, which maps a file to a content uri through the paths the
// provider's android.support.FILE_PROVIDER_PATHS meta-data names.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * In the library, query returns the file's name and size and getType returns a MIME type, but
     * here both return null.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            val path = file.canonicalPath
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path are read here, and the first root that contains
                // the file is used. The library reads more tags and picks the most specific root.
                val root = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val dir = File(root, parser.getAttributeValue(null, "path") ?: ".").canonicalPath
                if (path.startsWith("$dir/")) {
                    val name = parser.getAttributeValue(null, "name")
                    return Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(dir.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
