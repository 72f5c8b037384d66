/*
 * Shows one progress notification, keeps it updated, turns it into a finished notification, or
 * cancels it. createNotificationProgress and finishNotificationProgress both start from builder.
 * builder saves the tap callback in notificationClick and points the tap at TransparentActivity,
 * which runs whatever callback is saved at the moment of the tap. Every call uses the same
 * notification id, so each notify replaces the notification already shown. notificationManager
 * makes sure the channel exists before each notify or cancel.
 */
package uts.sdk.modules.utsProgressNotification

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.R

class CreateNotificationProgressOptions(
	var title: String?,
	var content: String,
	var progress: Number,
	var onClick: (() -> Unit)?
)

class FinishNotificationProgressOptions(
	var title: String?,
	var content: String,
	var onClick: () -> Unit
)

/**
 * One id serves every notify and cancel and also the PendingIntent request code, so a new
 * notification replaces the old one and the tap intent is reused rather than added.
 */
const val PROGRESS_NOTIFICATION_ID = 7301
const val PROGRESS_NOTIFICATION_CHANNEL = "uni_progress_notification"

// What a tap on the notification runs; the one notification there is holds no other reference.
private var notificationClick: (() -> Unit)? = null

/** Opened by a tap on the notification: runs its onClick and closes at once. */
class TransparentActivity : Activity() {
	/**
	 * The callback that runs is the one saved by the most recent builder call. It is not always
	 * the one saved when the tapped notification was first posted.
	 */
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		notificationClick?.invoke()
		// With no transition animation and an immediate finish, the activity never visibly
		// appears.
		overridePendingTransition(0, 0)
		finish()
	}
}

private fun notificationManager(context: Context): NotificationManager {
	val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	// This runs on every call. From Android 8.0 a notification needs an existing channel, and
	// creating a channel that already has this id leaves the channel in place.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		manager.createNotificationChannel(NotificationChannel(PROGRESS_NOTIFICATION_CHANNEL,
			context.getString(R.string.uni_progress_notification_channel), NotificationManager.IMPORTANCE_LOW))
	}
	return manager
}

// The notification without its progress state: title (the app's name when none), content and the tap.
private fun builder(context: Context, title: String?, content: String, onClick: (() -> Unit)?): NotificationCompat.Builder {
	// Each builder call overwrites the callback, so the last create or finish call decides what a
	// tap runs, and a null onClick clears it.
	notificationClick = onClick
	val intent = Intent(context, TransparentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	// FLAG_UPDATE_CURRENT with the fixed request code updates the one PendingIntent.
	// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
	val tap = PendingIntent.getActivity(context, PROGRESS_NOTIFICATION_ID, intent,
		PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
	return NotificationCompat.Builder(context, PROGRESS_NOTIFICATION_CHANNEL)
		.setContentTitle(title ?: context.applicationInfo.loadLabel(context.packageManager))
		.setContentText(content)
		.setContentIntent(tap)
}

/** Shows the ongoing progress notification, or updates the one shown. */
fun createNotificationProgress(options: CreateNotificationProgressOptions) {
	val context = HostEngine.application
	// The maximum of 100 treats progress as a percentage, and toInt truncates, so 42.9 shows as
	// 42. Ongoing stops a swipe from dismissing the notification, and alert-once keeps repeated
	// updates silent.
	val notification = builder(context, options.title, options.content, options.onClick)
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setProgress(100, options.progress.toInt(), false)
		.setOngoing(true)
		.setOnlyAlertOnce(true)
		.build()
	notificationManager(context).notify(PROGRESS_NOTIFICATION_ID, notification)
}

fun cancelNotificationProgress() {
	// Clearing the callback means no tap can run it once the notification is gone.
	notificationClick = null
	notificationManager(HostEngine.application).cancel(PROGRESS_NOTIFICATION_ID)
}

/** Replaces the progress notification with a finished one that a tap dismisses. */
fun finishNotificationProgress(options: FinishNotificationProgressOptions) {
	val context = HostEngine.application
	// Without setProgress or setOngoing, the bar and the ongoing state both disappear. The user
	// can then dismiss the notification, and a tap removes it.
	val notification = builder(context, options.title, options.content, options.onClick)
		.setSmallIcon(android.R.drawable.stat_sys_download_done)
		.setAutoCancel(true)
		.build()
	notificationManager(context).notify(PROGRESS_NOTIFICATION_ID, notification)
}
