/*
 * Holds one objective record that Gson fills from snake_case JSON keys, and which is Parcelable so
 * it can be passed between Android components. The optional numeric ids are parcelled as strings,
 * which lets a missing value survive the trip, and booleans are parcelled as 1 or 0. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Objective() : Parcelable {
    @SerializedName("id") @JvmField var id: Long = -1
    @SerializedName("name") @JvmField var name: String = ""
    @SerializedName("short_description") @JvmField var shortDescription: String = ""
    @SerializedName("description") var description: String = ""
    @SerializedName("abid") var abid: String = ""
    @SerializedName("sub_objectives") var subObjectives: String = ""
    @SerializedName("subject_id") var subjectId: Long? = null
    @SerializedName("state_id") var stateId: Long? = null
    @SerializedName("objective_group_id") var objectiveGroupId: Long? = null
    @SerializedName("teacher_id") var teacherId: Long? = null
    @SerializedName("objective_id") var objectiveId: Long? = null
    @SerializedName("school_id") var schoolId: Long? = null
    @SerializedName("district_id") var districtId: Long? = null
    @SerializedName("suggested_sub_standard") var suggestedSubStandard: Boolean = false

    /**
     * This field has no JSON key annotation and is never written to or read from the parcel, so a
     * parcelled copy always has it as null.
     */
    @JvmField var classroom: Classroom? = null

    /**
     * The read order is id, subjectId, stateId, name, shortDescription, description,
     * objectiveGroupId, abid, teacherId, objectiveId, schoolId, districtId, suggestedSubStandard,
     * then subObjectives; any change must be mirrored in writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // An empty string, as written for a null id, fails toLongOrNull and gives null; for
        // example, "42" becomes 42.
        subjectId = parcel.readString()?.toLongOrNull()
        stateId = parcel.readString()?.toLongOrNull()
        name = parcel.readString() ?: ""
        shortDescription = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        objectiveGroupId = parcel.readString()?.toLongOrNull()
        abid = parcel.readString() ?: ""
        teacherId = parcel.readString()?.toLongOrNull()
        objectiveId = parcel.readString()?.toLongOrNull()
        schoolId = parcel.readString()?.toLongOrNull()
        districtId = parcel.readString()?.toLongOrNull()
        suggestedSubStandard = parcel.readInt() == 1
        subObjectives = parcel.readString() ?: ""
    }

    /**
     * Each nullable Long is written as its decimal text, or as an empty string when null. For
     * example, a schoolId of null is written as "" and read back as null.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(subjectId?.toString() ?: "")
        dest?.writeString(stateId?.toString() ?: "")
        dest?.writeString(name)
        dest?.writeString(shortDescription)
        dest?.writeString(description)
        dest?.writeString(objectiveGroupId?.toString() ?: "")
        dest?.writeString(abid)
        dest?.writeString(teacherId?.toString() ?: "")
        dest?.writeString(objectiveId?.toString() ?: "")
        dest?.writeString(schoolId?.toString() ?: "")
        dest?.writeString(districtId?.toString() ?: "")
        dest?.writeInt(if (suggestedSubStandard) 1 else 0)
        dest?.writeString(subObjectives)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Objective> {
        override fun createFromParcel(parcel: Parcel): Objective {
            return Objective(parcel)
        }

        override fun newArray(size: Int): Array<Objective?> {
            return arrayOfNulls(size)
        }
    }
}
