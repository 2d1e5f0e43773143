/*
 * How one study event looks as a notification: the two study layouts with the event's title and
 * body, the study icon and colour, and a tap that opens MainActivity (with the homework of a
 * homework event).
 */
package com.mimetro.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

object StudyNotificationPresentation {
    fun build(c: Context, channel: String, id: String, data: Map<String, String>, occurredAt: Long): Notification {
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: data["student_name"]?.takeIf { it.isNotBlank() } ?: c.getString(R.string.app_name)
        val body = data["body"].orEmpty()
        fun views(layout: Int) = RemoteViews(c.packageName, layout).apply {
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_body, body)
            setImageViewResource(R.id.notification_brand, R.drawable.notification_brand)
        }
        val open = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        data["homework_id"]?.takeIf { it.isNotBlank() }?.let { open.putExtra("homework_id", it) }
        val tap = PendingIntent.getActivity(c, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_study_notification)
            .setColor(c.getColor(R.color.study_notification_background))
            .setContentTitle(title).setContentText(body)
            .setCustomContentView(views(R.layout.notification_study_compact))
            .setCustomBigContentView(views(R.layout.notification_study_expanded))
            .setWhen(occurredAt * 1000).setShowWhen(true)
            .setContentIntent(tap).setAutoCancel(true)
            .build()
    }
}
