/*
 * Pairs a type string with an id, both filled by Gson, and parcels them as a string followed by a
 * long. The parcel constructor reads them in that same order, and a null string read from the
 * parcel becomes an empty string.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ObjectiveOrder() : Parcelable {
    @SerializedName("type") var type: String = ""
    @SerializedName("id") var id: Long = -1

    constructor(parcel: Parcel) : this() {
        type = parcel.readString() ?: ""
        id = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(type)
        dest?.writeLong(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ObjectiveOrder> {
        override fun createFromParcel(parcel: Parcel): ObjectiveOrder {
            return ObjectiveOrder(parcel)
        }

        override fun newArray(size: Int): Array<ObjectiveOrder?> {
            return arrayOfNulls(size)
        }
    }
}
