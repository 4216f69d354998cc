/*
 * Builds the app's screenshot, server-health and alert notifications, each bound to its own
 * channel, and passes posting and cancelling through to the system notification manager. Each
 * new...Notification method first registers its channel, then fills a NotificationCompat builder
 * with the matching channel id, so a notification never names a channel that was not created.
 * Channel objects and the manager are built lazily, once per helper, and reused. Channel creation
 * and deletion only run on Android O and later; on older versions those calls do nothing.
 */
package dssl.client.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import dssl.client.R

class NotificationHelper(base: Context) : ContextWrapper(base) {

    companion object {

        /**
         * Channels are created and deleted by these id strings, and Android keeps a channel
         * registered until it is deleted by id, so changing an id leaves the old channel on
         * devices.
         */
        private const val SCREENSHOTS_CHANNEL_ID = "screenshots"

        private const val HEALTHS_CHANNEL_ID = "healths"

        private const val ALERTS_CHANNEL_ID = "alerts"
    }

    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The getter needs API O because NotificationChannel does not exist below it, so this property
     * must only be read inside the version check in createChannel.
     */
    @get:RequiresApi(Build.VERSION_CODES.O)
    private val screenshotsChannel: NotificationChannel by lazy {
        NotificationChannel(
            SCREENSHOTS_CHANNEL_ID,
            getString(R.string.screenshots_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Only the screenshots channel turns on lights, which matches DEFAULT_LIGHTS in its
            // builder.
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    @get:RequiresApi(Build.VERSION_CODES.O)
    private val healthsChannel: NotificationChannel by lazy {
        NotificationChannel(
            HEALTHS_CHANNEL_ID,
            getString(R.string.healths_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    @get:RequiresApi(Build.VERSION_CODES.O)
    private val alertChannel: NotificationChannel by lazy {
        // IMPORTANCE_HIGH lets alerts interrupt more strongly than the other two channels, which
        // use IMPORTANCE_DEFAULT.
        NotificationChannel(
            ALERTS_CHANNEL_ID,
            getString(R.string.title_alert),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    fun newScreenshotNotification(
        title: String,
        body: String,
        pendingIntent: PendingIntent
    ): Notification {
        createScreenshotsChannel()
        val timestamp = System.currentTimeMillis()
        return NotificationCompat.Builder(this@NotificationHelper, SCREENSHOTS_CHANNEL_ID).run {
            setContentTitle(title)
            setContentText(body)
            setAutoCancel(true)
            // Posting again with the same id only updates the notification silently; it sounds
            // only the first time.
            setOnlyAlertOnce(true)
            setWhen(timestamp)
            setSmallIcon(R.drawable.ic_screenshot)
            // On O and later the channel's settings control sound and lights; these defaults
            // matter only on older versions.
            setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)

            setContentIntent(pendingIntent)

            build()
        }
    }

    fun newHealthNotification(
        title: String,
        body: String,
        pendingIntent: PendingIntent,
        isCloudServer: Boolean,
        isBadServerHealth: Boolean
    ): Notification {
        createHealthsChannel()
        return NotificationCompat.Builder(this, HEALTHS_CHANNEL_ID).run {
            setContentTitle(title)
            setContentText(body)
            setAutoCancel(true)
            setOnlyAlertOnce(true)
            // The icon depends on the server type and the tint on health; for example, a non-cloud
            // server in bad health gets server_health_off in colorError.
            setSmallIcon(
                if (isCloudServer) R.drawable.cloud_server_health_off
                else R.drawable.server_health_off
            )
            setColor(ContextCompat.getColor(
                this@NotificationHelper,
                if (isBadServerHealth) R.color.colorError else R.color.colorSuccess
            ))
            setDefaults(NotificationCompat.DEFAULT_SOUND)

            setContentIntent(pendingIntent)

            build()
        }
    }

    fun newAlertNotification(
        server: String,
        channel: String,
        pendingIntent: PendingIntent
    ): Notification {
        createAlertChannel()
        return NotificationCompat.Builder(this, ALERTS_CHANNEL_ID).run {
            setContentTitle(getString(R.string.title_alert))
            setContentText(getString(R.string.message_alert, channel))
            setAutoCancel(true)
            // Unlike the other builders, alerts sound again every time they are posted with the
            // same id.
            setOnlyAlertOnce(false)
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setSmallIcon(R.drawable.cloud_server_health_bad)
            setContentIntent(pendingIntent)
            build()
        }
    }

    /**
     * Creating a channel that already exists is allowed, so these run before every notification
     * without harm.
     */
    fun createScreenshotsChannel() = createChannel { screenshotsChannel }

    fun createHealthsChannel() = createChannel { healthsChannel }

    fun createAlertChannel() = createChannel { alertChannel }

    /**
     * Deleting a channel drops the user's settings for it; the next matching new...Notification
     * call creates it again.
     */
    fun deleteScreenshotsChannel() = deleteChannelById(SCREENSHOTS_CHANNEL_ID)

    fun deleteHealthsChannel() = deleteChannelById(HEALTHS_CHANNEL_ID)

    fun deleteAlertsChannel() = deleteChannelById(ALERTS_CHANNEL_ID)

    /**
     * The tag and id pair identifies a notification; posting the same pair replaces the earlier
     * one.
     */
    fun notify(tag: String?, id: Int, notification: Notification) {
        manager.notify(tag, id, notification)
    }

    fun notify(id: Int, notification: Notification) {
        manager.notify(id, notification)
    }

    fun cancel(tag: String?, id: Int) {
        manager.cancel(tag, id)
    }

    fun cancel(id: Int) {
        manager.cancel(id)
    }

    fun cancelAll() = manager.cancelAll()

    /**
     * activeNotifications needs API M and lists only this app's notifications.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun cancelAllByTag(tag: String?) {
        // A null tag matches only notifications that were posted without a tag.
        manager.activeNotifications
            .asSequence()
            .filter { it.tag == tag }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * The supplier delays reading the lazy channel property until after the version check, so its
     * getter never runs below O.
     */
    private fun createChannel(channelSupplier: () -> NotificationChannel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(channelSupplier())
        }
    }

    private fun deleteChannelById(channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel(channelId)
        }
    }
}
