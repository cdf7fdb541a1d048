/*
 * Holds a record with two optional dates that Gson fills by JSON key and that passes between
 * Android components as a Parcelable. The parcel constructor reads values in the same order
 * writeToParcel writes them, so neither can change without the other.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

class TestHash() : Parcelable {
    @SerializedName("id") var id: Long = -1L
    @JvmField @SerializedName("test_id") var testID: String = ""
    @SerializedName("testable_type") var testableType: String = ""
    @SerializedName("testable_id") var testableId: Long = -1L
    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("expiration_date") var expirationDate: Date? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // Dates travel as epoch milliseconds in a string: the empty string written for a null date
        // fails toLongOrNull and reads back as null, while "1000" becomes Date(1000).
        updatedAt = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        testID = parcel.readString() ?: ""
        expirationDate = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        testableType = parcel.readString() ?: ""
        testableId = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString("${updatedAt?.time ?: ""}")
        dest?.writeString(testID)
        dest?.writeString("${expirationDate?.time ?: ""}")
        dest?.writeString(testableType)
        dest?.writeLong(testableId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TestHash> {
        override fun createFromParcel(parcel: Parcel): TestHash {
            return TestHash(parcel)
        }

        override fun newArray(size: Int): Array<TestHash?> {
            return arrayOfNulls(size)
        }
    }
}
