/*
 * Posts a habit reminder notification and, for the "dailyNotification" tag, schedules the next
 * one, forming a loop with NotificationTask. showNotification posts the notification and then
 * calls scheduleNotification, which enqueues a one-time WorkManager request carrying every
 * parameter; that worker calls showNotification again after delay_to_next seconds. Each tag maps
 * to a fixed notification id, and the three pending intents use that id times ten plus 0, 1 or 2
 * as request codes so they don't overwrite each other. The receiver half handles the cancel-button
 * and dismiss broadcasts by removing the notification and logging cancel taps.
 */
package com.veltedor.habits

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

class NotificationController : BroadcastReceiver() {

    companion object NotificationHelper {
        fun showNotification(context : Context,
                             tag : String,
                             channelName : String,
                             channelDescription : String,
                             text : String,
                             ok : String,
                             cancel : String,
                             appTitle : String,
                             delay_to_next : Long){

            // Create notification channels for Android 8+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs on every call; creating a channel whose id already exists only updates
                // its name and description, so repeated calls are harmless.
                val channel = NotificationChannel(
                    "habits_notifications", channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = channelDescription
                }
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }

            // Build the content intent (tap on notification)
            val contentIntent = Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP reuses a MainActivity already on top of the task instead of stacking
                // a second one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Mode 103 marks a tap or OK press, set apart from the receiver's 101 (cancel
                // button) and 102 (dismissed) modes.
                putExtra("extra_mode", 103)
                putExtra("extra_tag", tag)
            }
            // For "dailyNotification" the codes are 10010 here, 10011 for cancel and 10012 for
            // dismiss. FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that
            // already exists.
            val contentPendingIntent = PendingIntent.getActivity(
                context, getNotificationId(tag) * 10, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Build the cancel action intent
            val deleteIntent = Intent(context, NotificationController::class.java).apply {
                action = "com.veltedor.habits.NotificationController.ACTION"
                putExtra("extra_mode", 101)
                putExtra("extra_tag", tag)
            }
            // This is a broadcast back to this class; onReceive treats mode 101 as the cancel
            // button.
            val deletePendingIntent = PendingIntent.getBroadcast(
                context, getNotificationId(tag) * 10 + 1, deleteIntent, 0
            )

            // Build the intent sent when the notification is dismissed
            val dismissIntent = Intent(context, NotificationController::class.java).apply {
                action = "com.veltedor.habits.NotificationController.ACTION"
                putExtra("extra_mode", 102)
                putExtra("extra_tag", tag)
            }
            // Set as the delete intent below, so swiping the notification away sends mode 102,
            // which onReceive cancels without logging.
            val dismissPendingIntent = PendingIntent.getBroadcast(
                context, getNotificationId(tag) * 10 + 2, dismissIntent, 0
            )

            // Build the notification
            val notificationBuilder = NotificationCompat.Builder(context, "habits_notifications")
                .setSmallIcon(R.drawable.ic_dailyhabits)
                .setContentTitle(appTitle)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentPendingIntent)
                .addAction(-1, ok, contentPendingIntent)
                .addAction(-1, cancel, deletePendingIntent)
                .setDeleteIntent(dismissPendingIntent)
                .setAutoCancel(true)

            // Show the notification
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting again with the same id replaces the earlier notification of that tag rather
            // than adding one.
            notificationManager.notify(getNotificationId(tag), notificationBuilder.build())
            // Only the daily tag reschedules itself. Any other tag is shown once per call.
            if(tag == "dailyNotification") {
                FirebaseAnalytics.getInstance(context).logEvent("show__ntf_time_to_mark", null)
                // The same delay is passed on, so each run queues the next one the same number of
                // seconds later.
                scheduleNotification(context,
                    tag,
                    channelName,
                    channelDescription,
                    text,
                    ok,
                    cancel,
                    appTitle,
                    delay_to_next)
            }
        }

        /**
         * Unknown tags all share id 7, so they replace each other's notifications and share
         * request codes 70 to 72.
         */
        fun getNotificationId(tag: String):Int{
            when(tag){
                "dailyNotification"-> return 1001
                "weeklyNotification"-> return 1002
                else -> return 7
            }
        }

        fun scheduleNotification(context: Context,
                                 tag: String,
                                 channelName : String,
                                 channelDescription : String,
                                 text : String,
                                 ok : String,
                                 cancel : String,
                                 appTitle : String,
                                 delay_to_next : Long) {

            // The initial delay is in seconds. The input data carries every argument so the worker
            // can rebuild the same call.
            val request = OneTimeWorkRequest.Builder(NotificationTask::class.java)
                .setInitialDelay(delay_to_next, TimeUnit.SECONDS)
                .setInputData(NotificationTask.buildInputData( tag,
                    channelName,
                    channelDescription,
                    text,
                    ok,
                    cancel,
                    appTitle,
                    delay_to_next))
                .addTag(NotificationTask.getWorkTag(tag))
                .build()
            WorkManager.getInstance(context).run {
                // Cancelling by the tag's work tag before enqueuing leaves at most one queued
                // request per tag, and calling again restarts the countdown.
                cancelAllWorkByTag(NotificationTask.getWorkTag(tag))
                enqueue(request)
            }
        }

        /**
         * Clears every notification this app has posted, whatever its tag.
         */
        fun cancelAll2(context: Context){
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }
    }



    override fun onReceive(context : Context, intent: Intent) {
        if (intent.action == "com.veltedor.habits.NotificationController.ACTION") {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A missing tag extra becomes "", which maps to id 7.
            notificationManager.cancel(NotificationHelper.getNotificationId(intent.getStringExtra("extra_tag")?:""))
            // Analytics == cancel
            val mode = intent.getIntExtra("extra_mode", -1)
            val tag = intent.getStringExtra("extra_tag")?:""
            // Only the cancel button (mode 101) is logged, and only for the two known tags.
            if(mode == 101){
                when(tag){
                    "dailyNotification" -> {
                        FirebaseAnalytics.getInstance(context).logEvent("click__ntf_time_to_mark_cancel", null)
                    }
                    "weeklyNotification" -> {
                        FirebaseAnalytics.getInstance(context).logEvent("click__ntf_weekly_stats_cancel", null)
                    }
                }
            }
        }
    }
}
