/*
 * Models a scale color that Gson fills from JSON and that Android passes between components as a
 * Parcelable.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ScaleColor() : Parcelable {

    @SerializedName("id")
    var id = ""
    @SerializedName("name")
    var name = ""
    @SerializedName("hex")
    @JvmField
    var hex = ""

    constructor(parcel: Parcel) : this() {
        // A null string read from the parcel becomes an empty string, so the fields are never
        // null.
        id = parcel.readString() ?: ""
        name = parcel.readString() ?: ""
        hex = parcel.readString() ?: ""
    }

    /**
     * Writes id, name, then hex. The Parcel constructor must read them in this same order, or the
     * values land in the wrong fields.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeString(name)
        dest?.writeString(hex)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR and implements Parcelable.Creator, which is how
     * Android rebuilds ScaleColor instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ScaleColor> {
        override fun createFromParcel(parcel: Parcel): ScaleColor {
            return ScaleColor(parcel)
        }

        override fun newArray(size: Int): Array<ScaleColor?> {
            return arrayOfNulls(size)
        }
    }
}
