/*
 * Gson target for the current teacher's ids and name fields; the ids start null, while the text
 * fields start as empty strings.
 */
package com.zalratia.teacher.models

import com.google.gson.annotations.SerializedName

class CurrentTeacherResponse {
    @SerializedName("district_id")
    var districtId: Long? = null

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("first_name")
    var firstName: String = ""

    @SerializedName("last_name")
    var lastName: String = ""

    @SerializedName("title")
    var title: String = ""
}
