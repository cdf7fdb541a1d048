package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.Evidence
import java.io.IOException
import okhttp3.Call

/**
 * Delivers the evidence as the server stored it, or the IOException and the call that failed.
 */
interface EvidenceCallback {
    /**
     * New evidence comes back carrying the id the server assigned to it.
     */
    fun onSuccess(evidence: Evidence)
    fun onFailure(e: IOException, call: Call)
}
