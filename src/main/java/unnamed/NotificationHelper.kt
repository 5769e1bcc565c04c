package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.alneno.net.android.R

/**
 * Builds the app's two notifications: the connection notification (id 10011, also the
 * foreground notification of BaseVPNService) and the persistent "choose a server" one (id 10012).
 */
object NotificationHelper {
    private const val CHANNEL_ID = "vpn_connection"

    /** Connection notification (id 10011) with the given title and text. */
    @JvmStatic
    fun createNotification(context: Context, title: String, text: String): Notification {
        createChannel(context)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.session_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** Persistent notification (id 10012) asking to choose a server. */
    @JvmStatic
    fun buildNotification(context: Context): Notification {
        createChannel(context)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.session_notify)
            .setContentTitle(context.getString(R.string.session_select_server))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    // From Android O a notification is shown only on an existing channel.
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.session_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(channel)
        }
    }
}
