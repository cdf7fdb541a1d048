/*
 * Gson target whose "data" object holds the EvidenceWrapper that getEvidenceFromJSON reads.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class EvidenceResponse {
    @SerializedName("data")
    var wrapper: EvidenceWrapper? = null
}
