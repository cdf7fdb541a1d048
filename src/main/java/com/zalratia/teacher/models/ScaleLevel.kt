/*
 * Models one level of a scale, which Gson fills from JSON and Android passes as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: id, longName,
 * scaleId, abbreviatedName, shortName, order, cutoff, exportValue, color. This order differs from
 * the declaration order. Each read null string becomes empty. The nested ScaleColor is carried as
 * its own parcelable.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ScaleLevel() : Parcelable {

    @SerializedName("id")
    @JvmField
    var id: Long = -1
    @SerializedName("long_name")
    var longName: String = ""
    @SerializedName("abbr_name")
    @JvmField
    var abbreviatedName: String = ""
    @SerializedName("short_name")
    var shortName: String = ""
    @SerializedName("order")
    var order: Int = -1
    @SerializedName("export_value")
    var exportValue: Int = -1
    @SerializedName("scale_id")
    var scaleId: Long? = null
    @SerializedName("cutoff")
    var cutoff: Boolean = false
    @SerializedName("color")
    @JvmField
    var color: ScaleColor? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        longName = parcel.readString() ?: ""
        // scaleId is written as a string, empty when absent
        scaleId = parcel.readString()?.toLongOrNull()
        abbreviatedName = parcel.readString() ?: ""
        shortName = parcel.readString() ?: ""
        order = parcel.readInt()
        // Cutoff is stored as an int: 1 is read back as true, and any other value as false.
        cutoff = parcel.readInt() == 1
        exportValue = parcel.readInt()
        // Passing ScaleColor's class loader lets the nested parcelable be found. This returns null
        // when a null color was written.
        color = parcel.readParcelable(ScaleColor::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(longName)
        // For example, scaleId 42 is written as "42" and read back as 42, while a null scaleId is
        // written as "" and read back as null.
        dest?.writeString(scaleId?.toString() ?: "")
        dest?.writeString(abbreviatedName)
        dest?.writeString(shortName)
        dest?.writeInt(order)
        dest?.writeInt(if (cutoff) 1 else 0)
        dest?.writeInt(exportValue)
        dest?.writeParcelable(color, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScaleLevel> {
        override fun createFromParcel(parcel: Parcel): ScaleLevel {
            return ScaleLevel(parcel)
        }

        override fun newArray(size: Int): Array<ScaleLevel?> {
            return arrayOfNulls(size)
        }
    }
}
