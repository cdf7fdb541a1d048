package com.zalratia.teacher.singletons

import android.content.Context
import com.zalratia.teacher.App
import com.zalratia.teacher.R

/**
 * Where the server is. The base URL comes from the settings in res/values unless the user saved
 * another one in App Info; it is kept in SharedPreferences so it survives restarts.
 */
object APIManager {

    private const val PREFERENCES_NAME = "api_manager"
    private const val CUSTOM_BASE_URL_KEY = "custom_base_url"

    private fun preferences() =
        App.applicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Every path is appended with a leading slash, so a trailing slash is dropped here.
     */
    fun baseURL(): String {
        val customURL = preferences().getString(CUSTOM_BASE_URL_KEY, null)
        // A blank saved URL counts as none, so saving "" restores the built-in one. Surrounding
        // spaces and trailing slashes are removed.
        val url = if (customURL.isNullOrBlank()) App.applicationContext().getString(R.string.base_url) else customURL
        return url.trim().trimEnd('/')
    }

    fun setCustomBaseURL(url: String) {
        // Stored as entered; baseURL trims it on every read.
        preferences().edit().putString(CUSTOM_BASE_URL_KEY, url).apply()
    }

    /**
     * A setting that is only a path ("/socrative/sso") is taken on the base URL's server.
     */
    fun socrativeURL(): String {
        val url = App.applicationContext().getString(R.string.socrative_url)
        // A path is appended to the trimmed base URL; a full URL is used as it is.
        return if (url.startsWith("/")) baseURL() + url else url
    }

    fun socrativeAPIKey(): String = App.applicationContext().getString(R.string.socrative_api_key)
}
