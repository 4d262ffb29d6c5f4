// Stand-in for androidx.core.app.NotificationCompat (the androidx AAR is not served here): the calls
// ReporterMessagingService makes, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
    const val PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()
        fun bigText(text: CharSequence?): BigTextStyle = apply { style.bigText(text) }
    }

    /**
     * The library's builder works on every API level, but this one uses the two-argument
     * Notification.Builder constructor, which exists only from API 26.
     */
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun build(): Notification = builder.build()
    }
}
