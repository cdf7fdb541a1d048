/*
 * Middle level of the evidence response; Gson turns its "store_evidence" object into the Evidence.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class EvidenceWrapper {

    @SerializedName("store_evidence")
    var evidence: Evidence? = null

}
