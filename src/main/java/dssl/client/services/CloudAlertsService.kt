/*
 * Turns a Firebase push message into an alert notification that, when tapped, opens MainActivity
 * with a view URI built from the server, camera and archive time in the payload. Messages without
 * data are ignored.
 */
package dssl.client.services

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dssl.client.MainActivity
import dssl.client.notification.NotificationHelper

class CloudAlertsService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data.isNullOrEmpty()) return

        // The payload must carry the server, camera, time and camera_name keys; !! throws if any
        // of them is absent.
        val serverGuid = message.data[PAYLOAD_SERVER_GUID]!!
        val channelGuid = message.data[PAYLOAD_CHANNEL_GUID]!!
        val time = message.data[PAYLOAD_ARCHIVE_TIME]!!
        // Segments follow the fixed prefix in the order server, camera, time, each encoded by
        // Uri.Builder.
        val url = Uri.Builder()
                .scheme(VIEW_URI_SCHEME)
                .authority(VIEW_URI_HOST)
                .path(VIEW_URI_PATH_PREFIX)
                .appendPath(serverGuid)
                .appendPath(channelGuid)
                .appendPath(time)
                .build()
        val intent = Intent(Intent.ACTION_VIEW, url, baseContext, MainActivity::class.java)
        val cameraName = message.data[PAYLOAD_CAMERA_NAME]!!
        // The alert id is both the PendingIntent request code and the notification id, so alerts
        // with the same id replace each other; a missing id gives 0, and a non-numeric one throws
        // NumberFormatException.
        val id = message.data[PAYLOAD_ALERT_ID]?.toInt() ?: 0
        val pendingIntent = PendingIntent.getActivity(baseContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationHelper = NotificationHelper(applicationContext)
        val notification = notificationHelper
                .newAlertNotification(serverGuid, cameraName, pendingIntent)
        notificationHelper.notify(id, notification)
    }

    companion object {
        const val PAYLOAD_SERVER_GUID = "server"
        const val PAYLOAD_CHANNEL_GUID = "camera"
        const val PAYLOAD_CAMERA_NAME = "camera_name"
        const val PAYLOAD_ARCHIVE_TIME = "time"
        const val PAYLOAD_ALERT_ID = "id"

        private const val VIEW_URI_SCHEME = "https"
        private const val VIEW_URI_HOST = "viewer.example"
        private const val VIEW_URI_PATH_PREFIX = "/a/"
    }
}
