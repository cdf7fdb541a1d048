/*
 * Gson model of a login reply: whether it succeeded and a name.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class LoginResponse {
    @SerializedName("success")
    var success: Boolean = false
    @SerializedName("name")
    var name: String = ""
}
