/*
 * Holds a student record that Gson fills from JSON and that Android passes between components as a
 * Parcelable, together with the student's evidence list. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them. displayName and getEvidenceWithID only read the
 * current fields.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

class Student() : Parcelable {

    @JvmField @SerializedName("id") var id: Long = -1
    @SerializedName("name") var firstName: String = ""
    @SerializedName("lname") var lastName: String = ""
    @JvmField @SerializedName("custom_id") var customId: String = ""
    @JvmField @SerializedName("evidences") var evidences: ArrayList<Evidence> = arrayListOf()
    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("archived") var archived: Boolean = false

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // updatedAt travels as a millisecond string: Date(1000) is written "1000", and null is
        // written "" and reads back as null.
        val updatedAtLong = parcel.readString()?.toLongOrNull()
        updatedAt = if (updatedAtLong != null) {
            Date(updatedAtLong)
        } else null
        // A null string read from the parcel falls back to "" so the non-null names hold.
        firstName = parcel.readString() ?: ""
        lastName = parcel.readString() ?: ""
        // archived is stored as 1 or 0, and any other int reads as false.
        archived = parcel.readInt() == 1
        customId = parcel.readString() ?: ""
        // Elements are rebuilt with Evidence's class loader.
        evidences = parcel.readArrayList(Evidence::class.java.classLoader) as ArrayList<Evidence>
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(updatedAt?.time?.toString() ?: "")
        parcel?.writeString(firstName)
        parcel?.writeString(lastName)
        parcel?.writeInt(if (archived) 1 else 0)
        parcel?.writeString(customId)
        parcel?.writeList(evidences)
    }

    /**
     * Gives last name first: lastName "Ruiz" and firstName "Ana" give "Ruiz, Ana". Empty names
     * still keep the comma.
     */
    fun displayName(): String {
        return "$lastName, $firstName"
    }

    /**
     * A null id returns null without scanning. Otherwise it returns the first evidence whose id
     * equals evidenceId, or null if none matches.
     */
    fun getEvidenceWithID(evidenceId: Long?): Evidence? {
        if (evidenceId == null) return null
        return evidences.find {
            it.id == evidenceId
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Student> {
        override fun createFromParcel(parcel: Parcel): Student {
            return Student(parcel)
        }

        override fun newArray(size: Int): Array<Student?> {
            return arrayOfNulls(size)
        }
    }

}
