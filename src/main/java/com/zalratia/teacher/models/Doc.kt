/*
 * Carries a document's thumbnail URL, read from "document_thumbnail" in JSON and Parcelable so it
 * can be passed between Android components.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Doc(): Parcelable {
    @SerializedName("document_thumbnail")
    var thumbnailUrl: String? = null

    constructor(parcel: Parcel) : this() {
        // A null URL survives the round trip, since Parcel's writeString and readString both
        // accept null.
        thumbnailUrl = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(thumbnailUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Doc> {
        override fun createFromParcel(parcel: Parcel): Doc {
            return Doc(parcel)
        }

        override fun newArray(size: Int): Array<Doc?> {
            return arrayOfNulls(size)
        }
    }
}
