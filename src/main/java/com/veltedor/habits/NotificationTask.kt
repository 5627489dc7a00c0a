/*
 * A WorkManager worker that reads the notification parameters from its input Data and posts them
 * via NotificationController.showNotification, which may in turn queue the next run.
 * buildInputData writes the exact keys that doWork reads, so the key strings must stay matched in
 * both places. getWorkTag gives each notification tag its own work tag, which scheduleNotification
 * uses to cancel earlier requests before enqueuing.
 */
package com.veltedor.habits

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationTask(appContext : Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // Each string must have been stored by buildInputData. A missing key throws here, before
        // any notification is posted.
        val tag = inputData.getString("key_tag")!!
        val channelName = inputData.getString("key_channel_name")!!
        val channelDescription = inputData.getString("key_channel_description")!!
        val text = inputData.getString("key_text")!!
        val ok = inputData.getString("key_ok")!!
        val cancel = inputData.getString("key_cancel")!!
        val appTitle = inputData.getString("key_app_title")!!
        // A missing delay reads as 0 seconds.
        val delay = inputData.getLong("key_delay", 0)

        NotificationController.showNotification(applicationContext,
            tag,
            channelName,
            channelDescription,
            text,
            ok,
            cancel,
            appTitle,
            delay)
        // Success is reported once showNotification returns.
        return Result.success()
    }

    companion object TaskHelper {

        fun buildInputData(tag: String,
                           channelName : String,
                           channelDescription : String,
                           text: String,
                           ok: String,
                           cancel: String,
                           appTitle:String,
                           repetitionIntervalSeconds: Long): Data {
            val builder = Data.Builder()
            builder.putString("key_tag", tag)
            builder.putString("key_channel_name", channelName)
            builder.putString("key_channel_description", channelDescription)
            builder.putString("key_text", text)
            builder.putString("key_ok", ok)
            builder.putString("key_cancel", cancel)
            builder.putString("key_app_title", appTitle)
            // This value is the delay before the next run and is passed back through
            // showNotification to schedule the following request.
            builder.putLong("key_delay", repetitionIntervalSeconds)
            return builder.build()
        }

        fun getWorkTag(tag : String):  String {
            // For example, "dailyNotification" becomes
            // "com.veltedor.habits.NotificationTask.TAG.dailyNotification", so each tag
            // gets its own work tag to cancel.
            return "com.veltedor.habits.NotificationTask.TAG" + "." + tag
        }
    }
}
