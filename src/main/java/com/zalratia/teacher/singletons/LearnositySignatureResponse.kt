package com.zalratia.teacher.singletons

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model object for learnosity signature response
 */
@Serializable
class LearnositySignatureResponse(
        val signature: String,
        @SerialName("consumer_key") val consumerKey: String,
        @SerialName("user_id") val userId: String,
        @SerialName("timestamp") val timestampString: String
) {
    /**
     * Returns true when the signature is empty, the timestamp cannot be parsed, or it is more than
     * an hour old.
     */
    fun shouldRefresh() : Boolean {
        if (signature.isEmpty()) {
            return true
        }
        try {
            val format = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ENGLISH)
            // The timestamp is read as UTC, so "20240101-1200" means noon UTC whatever the device
            // zone is.
            format.timeZone = TimeZone.getTimeZone("UTC")
            val date = format.parse(timestampString) ?: return true
            // The limit is 3,600,000 ms, so a timestamp 61 minutes old refreshes and one 59
            // minutes old does not.
            return System.currentTimeMillis() - date.time > (1000 * 60 * 60) // if the timestamp is older than an hour, refresh
        } catch (e : Exception) {
            // If there was some parsing issue with the date, we should get it again
            return true
        }
    }
}
