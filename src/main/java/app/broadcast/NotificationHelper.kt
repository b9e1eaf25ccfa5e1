/*
 * Builds, posts and cancels the app's status-bar notifications: a minimum-priority notification,
 * download and upload progress and reminder notices, and a media-style audio player with previous,
 * play/stop, next and close buttons. Every builder comes from one of two channel helpers, which on
 * Android O and later register a silent, badge-free channel before returning a
 * NotificationCompat.Builder bound to it. The show methods pass their finished Notification to
 * postNotification under one of three fixed IDs, so a later call with the same ID replaces what
 * was shown. The cancel methods remove notifications by those same IDs. The only state kept
 * between calls is the audio media session, which showAudioPlayer creates and
 * cancelAudioNotification releases. Most methods catch every Throwable, so a failure is printed or
 * becomes an empty Notification instead of reaching the caller.
 */
package app.broadcast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.widget.RemoteViews
import androidx.annotation.IntRange
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.alvato.applock.R
import com.alvato.applock.ui.audio.controller.AudioPlayerActivity
import com.alvato.applock.ui.common.controller.ComebackActivity

object NotificationHelper {
    /**
     * The download progress and download reminder notifications share this ID, so whichever is
     * posted last replaces the other, and cancelDownloadNotification removes either one.
     */
    const val AUDIO_NOTIFICATION_ID = 1001
    const val DOWNLOAD_NOTIFICATION_ID = 1002
    /**
     * The upload progress and upload reminder notifications share this ID in the same way, and
     * cancelUploadNotification clears whichever is showing.
     */
    const val UPLOAD_NOTIFICATION_ID = 1003

    /**
     * Kept across calls so repeated showAudioPlayer updates reuse one session. It is null before
     * the first audio notification and again after cancelAudioNotification releases it.
     */
    private var audioSession: MediaSessionCompat? = null

    /**
     * Builds a minimum-priority notification on the foreground channel whose tap opens
     * ComebackActivity. Below SDK 17, or if anything throws, it returns a bare Notification() with
     * no title, text or channel.
     */
    fun buildDefaultNotification(ctx: Context): Notification {
        try {
            if (Build.VERSION.SDK_INT < 17) {
                return Notification()
            }
            // Uses request code 0 and no flags, so an existing PendingIntent for the same activity
            // intent is returned as it is.
            val pi = PendingIntent.getActivity(ctx, 0, Intent(ctx, ComebackActivity::class.java), 0)
            val builder = createForegroundChannelBuilder(ctx)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.pyp))
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.icon_notification)
                .setPriority(Notification.PRIORITY_MIN)
            if (Build.VERSION.SDK_INT >= 16) {
                builder.setPriority(Notification.PRIORITY_MIN)
            }
            return builder.build()
        } catch (t: Throwable) {
            return Notification()
        }
    }

    /**
     * Only valid on API 26 and later, which buildNotification checks before calling it. Unlike
     * buildDefaultNotification, it marks the notification ongoing and not auto-cancelling, and it
     * adds the logo as the large icon.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun buildOngoingNotification(ctx: Context): Notification {
        try {
            val pi = PendingIntent.getActivity(ctx, 0, Intent(ctx, ComebackActivity::class.java), 0)
            val notification = createForegroundChannelBuilder(ctx)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(ctx.getString(R.string.pyp))
                .setContentIntent(pi)
                .setAutoCancel(false)
                .setOngoing(true)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.logo))
                .setSmallIcon(R.drawable.icon_notification)
                .build()
            // The bit is ORed into the already built notification, so any defaults the builder set
            // are kept.
            notification.defaults = notification.defaults or 0x20
            return notification
        } catch (t: Throwable) {
            return Notification()
        }
    }

    /**
     * Releases the session before removing the notification, so the next showAudioPlayer call
     * starts a fresh session. When no session exists, this call only cancels the notification.
     */
    fun cancelAudioNotification(ctx: Context) {
        audioSession?.release()
        audioSession = null

        cancelNotification(ctx, AUDIO_NOTIFICATION_ID)
    }

    fun cancelDownloadNotification(ctx: Context) {
        cancelNotification(ctx, DOWNLOAD_NOTIFICATION_ID)
    }

    /**
     * Looks up the NotificationManager on each call. If the service is missing or is not a
     * NotificationManager, nothing happens, and exceptions are printed instead of thrown.
     * Cancelling an ID that is not showing has no effect.
     */
    fun cancelNotification(ctx: Context, notificationId: Int) {
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(notificationId)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun cancelUploadNotification(ctx: Context) {
        cancelNotification(ctx, UPLOAD_NOTIFICATION_ID)
    }

    /**
     * On O and later, registers the "AppLock_Def" channel with default importance, no vibration,
     * no sound and no badge, then returns a builder bound to it. Registering an existing channel
     * ID again does not reset settings the user changed, so calling this before every notification
     * is allowed. Below O, the channel-less constructor is used.
     */
    fun createDefaultChannelBuilder(ctx: Context): NotificationCompat.Builder {
        val channelID = "AppLock_Def"
        val builder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel =
                NotificationChannel(channelID, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = ""
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.setShowBadge(false)
            notificationManager?.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(ctx, channelID)
        } else {
            builder = NotificationCompat.Builder(ctx)
        }
        return builder
    }

    /**
     * Picks the builder by SDK level: O and later get the ongoing version, and older devices get
     * the default version. Both return an empty Notification on failure, so callers always receive
     * a non-null value.
     */
    fun buildNotification(ctx: Context): Notification {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildOngoingNotification(ctx)
        } else {
            buildDefaultNotification(ctx)
        }
    }

    /**
     * Sets up the channel in the same way as createDefaultChannelBuilder but under its own ID. The
     * system therefore lists it as a separate channel whose settings the user can change apart
     * from the default one.
     */
    fun createForegroundChannelBuilder(ctx: Context): NotificationCompat.Builder {
        val channelID = "AppLock_Foreground"
        val builder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel =
                NotificationChannel(channelID, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = ""
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.setShowBadge(false)
            notificationManager?.createNotificationChannel(channel)
            builder = NotificationCompat.Builder(ctx, channelID)
        } else {
            builder = NotificationCompat.Builder(ctx)
        }
        return builder
    }

    // show download progress
    fun showDownloadProgress(
        ctx: Context,
        total: Int,
        current: Int,
        @IntRange(from = 0, to = 1000)
        progress: Int,
        details: String
    ) {
        // Each call rebuilds the whole notification and reposts it under DOWNLOAD_NOTIFICATION_ID,
        // so calling it repeatedly updates the same entry in place. Progress is on a 0–1000 scale,
        // so 250 fills a quarter of the bar, while current and total only fill the title text.
        try {
            val resultIntent = Intent(ctx, ComebackActivity::class.java)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // The Cancel text in the custom layout sends a broadcast that carries only this action
            // string, with no extras describing the download.
            val cancelPendingIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent("com.alvato.applock.ACTION_CLICK_DOWNLOAD_CANCEL"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = createDefaultChannelBuilder(ctx)
            builder.setAutoCancel(false)
            builder.setOngoing(true)
            builder.setSmallIcon(R.drawable.icon_notification)
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.logo))
            builder.setContentTitle(ctx.getString(R.string.app_name))
            builder.setContentText(ctx.getString(R.string.cloud_sync_title))
            builder.setContentIntent(resultPendingIntent)
            builder.setWhen(System.currentTimeMillis())
            // DecoratedCustomViewStyle keeps the system header, with its icon, app name and time,
            // around the custom content view below.
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            val remoteViews = RemoteViews(ctx.packageName, R.layout.notification_download_remoteviews)
            builder.setCustomContentView(remoteViews)
            // The format string receives current before total, so passing 3 and 10 fills its
            // arguments in that order.
            remoteViews.setTextViewText(
                R.id.txvTitle,
                ctx.getString(R.string.photos_download_mixin_progress_full, current, total)
            )
            // Maximum 1000 and determinate mode, matching the @IntRange bound on progress: a value
            // of 500 draws the bar half full.
            remoteViews.setProgressBar(
                R.id.progressView,
                1000,
                progress,
                false
            )
            remoteViews.setTextViewText(R.id.txvDetails, details)
            remoteViews.setOnClickPendingIntent(R.id.txvCancel, cancelPendingIntent)
            val notification = builder.build()
            // FLAG_NO_CLEAR is added after build, so "clear all" leaves the notification. Combined
            // with ongoing, it stays until it is cancelled or replaced by a reminder under the
            // same ID.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            postNotification(ctx, DOWNLOAD_NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    // show download remind
    fun showDownloadReminder(ctx: Context, title: String, desc: String) {
        // Posted under the download ID, so it takes the place of any progress notification. It is
        // auto-cancelling, not ongoing, and has no FLAG_NO_CLEAR, so a tap or swipe dismisses it.
        try {
            val resultIntent = Intent(ctx, ComebackActivity::class.java)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = createDefaultChannelBuilder(ctx)
            builder.setAutoCancel(true)
            builder.setOngoing(false)
            builder.setSmallIcon(R.drawable.icon_notification)
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.logo))
            builder.setContentTitle(ctx.getString(R.string.app_name))
            builder.setContentText(title)
            builder.setContentIntent(resultPendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            val remoteViews =
                RemoteViews(ctx.packageName, R.layout.notification_download_remind_remoteviews)
            builder.setCustomContentView(remoteViews)
            remoteViews.setTextViewText(R.id.txvTitle, title)
            remoteViews.setTextViewText(R.id.txvDesc, desc)
            val notification = builder.build()
            postNotification(ctx, DOWNLOAD_NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Posts or updates the audio notification under AUDIO_NOTIFICATION_ID. Calling it again with
     * isPlaying flipped swaps the middle button between Stop and Play, while both keep the same
     * broadcast.
     */
    fun showAudioPlayer(
        ctx: Context,
        title: String,
        text: String,
        bmp: Bitmap?,
        isPlaying: Boolean
    ) {
        try {
            val resultIntent = Intent(ctx, AudioPlayerActivity::class.java)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // All four broadcasts use request code 0 but have distinct actions, so each one is a
            // separate PendingIntent. FLAG_UPDATE_CURRENT refreshes an existing one instead of
            // creating a duplicate.
            val preIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent("com.alvato.applock.ACTION_CLICK_PREV"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val nextIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent("com.alvato.applock.ACTION_CLICK_NEXT"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val playIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent("com.alvato.applock.ACTION_CLICK_PLAY"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val closeIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent("com.alvato.applock.ACTION_CLICK_CLOSE"),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            // One session is created on first use and reused until the notification is cancelled.
            // Its token links the MediaStyle below to this session.
            val mediaSession = audioSession
                ?: MediaSessionCompat(ctx.applicationContext, "MusicPlayer").also { audioSession = it }
            // Only the duration is written to the session metadata; title and text are shown
            // through the notification fields instead.
            val metaDataBuilder = MediaMetadataCompat.Builder()
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
            mediaSession.setMetadata(metaDataBuilder.build())
            val builder =
                createDefaultChannelBuilder(ctx).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            builder.setAutoCancel(false)
            builder.setOngoing(true)
            builder.setTicker(ctx.getString(R.string.app_name))
            builder.setContentTitle(title)
            builder.setContentText(text)
            builder.setContentIntent(resultPendingIntent)
            builder.setWhen(System.currentTimeMillis())
            // A null cover falls back to the bundled music image, so the large icon is always set.
            if (null == bmp) {
                builder.setLargeIcon(
                    BitmapFactory.decodeResource(
                        ctx.resources,
                        R.drawable.img_music_cover
                    )
                )
            } else {
                builder.setLargeIcon(bmp)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.icon_notification)
            } else {
                builder.setSmallIcon(R.drawable.icon_notification)
            }
            // The order of the addAction calls fixes the indices: 0 is previous, 1 is play/stop, 2
            // is next and 3 is close. setShowActionsInCompactView(0, 1, 2, 3) refers to these
            // positions, so reordering the calls changes which buttons the collapsed view shows.
            builder.addAction(R.drawable.icon_view_prev, "Previous", preIntent)
            if (isPlaying) {
                builder.addAction(R.drawable.icon_view_stop, "Stop", playIntent)
            } else {
                builder.addAction(R.drawable.icon_view_play, "Play", playIntent)
            }
            builder.addAction(R.drawable.icon_view_next, "Next", nextIntent)
            builder.addAction(R.drawable.icon_menu_close_white, "Close", closeIntent)
            // Passing the session token ties this MediaStyle to the stored session, which is why
            // that session has to stay alive while the notification is shown.
            builder.setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2, 3)
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowCancelButton(true)
            )
            val notification = builder.build()
            // The no-clear flag, added after build, keeps the player through "clear all" until
            // cancelAudioNotification removes it.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            postNotification(ctx, AUDIO_NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Follows the same lookup and error handling as cancelNotification. Posting with an ID that is
     * already showing replaces that notification instead of adding a second one.
     */
    fun postNotification(
        ctx: Context,
        notificationID: Int,
        notification: Notification
    ) {
        try {
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(
                notificationID,
                notification
            )
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    // show upload progress
    fun showUploadProgress(
        ctx: Context,
        total: Int,
        current: Int,
        @IntRange(from = 0, to = 1000)
        progress: Int,
        details: String
    ) {
        // Mirrors showDownloadProgress, including the 0–1000 bar and the current/total title, but
        // its layout gets no cancel click handler. It is keyed by UPLOAD_NOTIFICATION_ID, so only
        // upload notifications replace it.
        try {
            val resultIntent = Intent(ctx, ComebackActivity::class.java)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = createDefaultChannelBuilder(ctx)
            builder.setAutoCancel(false)
            builder.setOngoing(true)
            builder.setSmallIcon(R.drawable.icon_notification)
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.logo))
            builder.setContentTitle(ctx.getString(R.string.app_name))
            builder.setContentText(ctx.getString(R.string.photos_uploadtoalbum_upload))
            builder.setContentIntent(resultPendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            val remoteViews = RemoteViews(ctx.packageName, R.layout.notification_upload_remoteviews)
            builder.setCustomContentView(remoteViews)
            remoteViews.setTextViewText(
                R.id.txvTitle,
                ctx.getString(
                    R.string.photos_upload_fast_mixin_upload_progress_full,
                    current,
                    total
                )
            )
            remoteViews.setProgressBar(
                R.id.progressView,
                1000,
                progress,
                false
            )
            remoteViews.setTextViewText(R.id.txvDetails, details)
            val notification = builder.build()
            // As with downloads, the no-clear flag together with ongoing keeps this notification
            // until cancelUploadNotification or an upload reminder replaces it.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            postNotification(ctx, UPLOAD_NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    // show upload remind
    fun showUploadReminder(ctx: Context, title: String, desc: String) {
        // Replaces any upload progress notification because it shares the same ID. It is
        // dismissible by tap or swipe, with title as the collapsed text and title plus desc in the
        // custom layout.
        try {
            val resultIntent = Intent(ctx, ComebackActivity::class.java)
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = createDefaultChannelBuilder(ctx)
            builder.setAutoCancel(true)
            builder.setOngoing(false)
            builder.setSmallIcon(R.drawable.icon_notification)
            builder.setLargeIcon(BitmapFactory.decodeResource(ctx.resources, R.drawable.logo))
            builder.setContentTitle(ctx.getString(R.string.app_name))
            builder.setContentText(title)
            builder.setContentIntent(resultPendingIntent)
            builder.setWhen(System.currentTimeMillis())
            builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            val remoteViews =
                RemoteViews(ctx.packageName, R.layout.notification_upload_remind_remoteviews)
            builder.setCustomContentView(remoteViews)
            remoteViews.setTextViewText(R.id.txvTitle, title)
            remoteViews.setTextViewText(R.id.txvDesc, desc)
            val notification = builder.build()
            postNotification(ctx, UPLOAD_NOTIFICATION_ID, notification)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
