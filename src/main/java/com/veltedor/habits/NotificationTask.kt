package com.veltedor.habits

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Shows one notification from its input data. For the daily tag, showNotification then schedules
 * the next run.
 */
class NotificationTask(appContext : Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    private val workerParams = workerParams

    override fun doWork(): Result {
        // The keys must match those written in buildInputData. A missing string throws here, and a
        // missing delay reads as 0.
        val key_tag = workerParams.inputData.getString("key_tag")!!
        val key_channel_name = workerParams.inputData.getString("key_channel_name")!!
        val key_channel_description = workerParams.inputData.getString("key_channel_description")!!
        val key_text = workerParams.inputData.getString("key_text")!!
        val key_ok = workerParams.inputData.getString("key_ok")!!
        val key_cancel = workerParams.inputData.getString("key_cancel")!!
        val key_app_title = workerParams.inputData.getString("key_app_title")!!
        val key_delay = workerParams.inputData.getLong("key_delay", 0)

        NotificationController.showNotification(applicationContext,
            key_tag,
            key_channel_name,
            key_channel_description,
            key_text,
            key_ok,
            key_cancel,
            key_app_title,
            key_delay)
        // Always reports success. Repetition comes from the reschedule inside showNotification,
        // not from a retry.
        return Result.success()
    }

    companion object TaskHelper {

        /**
         * Data.Builder.build throws if the serialized data exceeds WorkManager's size limit, so
         * very long texts fail at this point.
         */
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
