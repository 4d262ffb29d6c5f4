package com.evmerix.reporter.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.evmerix.reporter.MainActivity
import com.evmerix.reporter.R
import com.evmerix.reporter.data.Repository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * FCM 푸시 수신. data payload:
 *   type=report_done           — report_id, title, cost_usd, duration_ms → 알림 + 탭하면 상세
 *   type=report_error          — report_id, message → 알림
 *   type=report_refined        — report_id, title, cost_usd, changed → 알림 + 탭하면 상세
 *   type=report_auto_corrected — report_id, title, section_id, cost_usd → 알림 + 탭하면 상세
 * 알림 채널 1개.
 */
class ReporterMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken")
        val repo = Repository(applicationContext)
        repo.prefs.fcmToken = token
        // 토큰 변경 시 백엔드 갱신 시도.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                repo.api.registerDevice(repo.prefs.deviceId, fcmToken = token)
            } catch (e: Throwable) {
                Log.w(TAG, "register failed: ${e.message}")
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.d(TAG, "msg type=${data["type"]}")
        when (data["type"]) {
            "report_done"          -> showReportDone(data)
            "report_error"         -> showReportError(data)
            "report_refined"       -> showReportRefined(data)
            "report_auto_corrected"-> showAutoCorrected(data)
            else                   -> Log.w(TAG, "unknown type: ${data["type"]}")
        }
    }

    private fun showReportRefined(data: Map<String, String>) {
        val reportId = data["report_id"] ?: return
        val title = data["title"] ?: "보고서"
        val cost = data["cost_usd"]
        val changed = data["changed"]?.toIntOrNull() ?: 0
        val body = buildString {
            append(if (changed > 0) "${changed}개 섹션 변경" else "수정 완료")
            if (cost != null) append(" · 비용 $$cost")
        }
        showActionableNotif(reportId, "✏️ 수정 완료: $title", body)
    }

    private fun showAutoCorrected(data: Map<String, String>) {
        val reportId = data["report_id"] ?: return
        val title = data["title"] ?: "보고서"
        val sectionId = data["section_id"] ?: ""
        val cost = data["cost_usd"]
        val body = buildString {
            append("검증 결과 반영 ($sectionId)")
            if (cost != null) append(" · 비용 $$cost")
        }
        showActionableNotif(reportId, "🛠 자동 수정 완료: $title", body)
    }

    private fun showActionableNotif(slug: String, title: String, sub: String) {
        val openIntent = Intent(this, MainActivity::class.java)
            .putExtra("open_report_slug", slug)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pi = PendingIntent.getActivity(
            this, slug.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(sub)
            .setStyle(NotificationCompat.BigTextStyle().bigText(sub))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(slug.hashCode(), notif)
    }

    private fun showReportDone(data: Map<String, String>) {
        val reportId = data["report_id"] ?: return
        val title = data["title"] ?: "보고서"
        val cost = data["cost_usd"]
        val durMs = data["duration_ms"]?.toLongOrNull()
        val durSec = durMs?.let { it / 1000 }
        val sub = listOfNotNull(
            durSec?.let { "${it}초 소요" },
            cost?.let { "비용 $$it" },
        ).joinToString(" · ")

        val openIntent = Intent(this, MainActivity::class.java)
            .putExtra("open_report_slug", reportId)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pi = PendingIntent.getActivity(
            this, reportId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("보고서 완료: $title")
            .setContentText(sub)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$title\n$sub"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(reportId.hashCode(), notif)
    }

    private fun showReportError(data: Map<String, String>) {
        val reportId = data["report_id"] ?: ""
        val msg = data["message"] ?: "알 수 없는 오류"
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("보고서 생성 실패")
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(if (reportId.isEmpty()) 1 else reportId.hashCode(), notif)
    }

    companion object {
        const val CHANNEL_ID = "reporter_default"
        private const val TAG = "ReporterFCM"

        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "보고서 완료 알림",
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply { description = "보고서 생성/오류 알림" }
                )
            }
        }
    }
}
