package com.zalratia.teacher.singletons

import java.io.IOException
import okhttp3.Call

/**
 * Callback interface for receiving results from getting URLs for assessments in Socrative
 */
interface SocrativeCallback {
    /**
     * Receives the Socrative assessment URL string.
     */
    fun onSuccess(url: String)
    /**
     * Both arguments are nullable, so a failure may come with no exception or call.
     */
    fun onFailure(e: IOException?, call: Call?)
}
