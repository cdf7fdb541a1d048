/*
 * Holds evidence-upload credentials that Gson maps from snake_case JSON keys, and reports whether
 * the temporary keys can still be used.
 */
package com.zalratia.teacher.helpers

import com.google.gson.annotations.SerializedName

import java.util.Date

data class EvidenceCredentials(
    @SerializedName(value = "access_key_id") var accessKeyId: String = "",
    @SerializedName(value = "secret_access_key") var secretAccessKey: String = "",
    @SerializedName(value = "session_token") var sessionToken: String = "",
    @SerializedName(value = "expiration") var expirationDate: Date? = null,
    @SerializedName(value = "upload_bucket") var uploadBucket: String = "",
    @SerializedName(value = "error") var errorMessage: String? = null,
    @SerializedName(value = "endpoint") var endpoint: String? = null,
    @SerializedName(value = "region") var region: String? = null
) {
    /**
     * True only when the key id, secret and session token are non-empty and the expiration is
     * later than now. A null expiration yields false through the elvis operator, and the result
     * changes over time as the expiration passes.
     */
    fun hasValidCredentials(): Boolean {
        return accessKeyId.isNotEmpty() && secretAccessKey.isNotEmpty()
                && sessionToken.isNotEmpty() && expirationDate?.after(Date()) ?: false
    }
}
