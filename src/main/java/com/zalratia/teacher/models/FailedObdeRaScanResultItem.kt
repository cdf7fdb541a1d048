package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Each item nests a whole FailedObdeRaScanResult, so items and results can form a recursive tree
 * through Gson and Parcel.
 */
class FailedObdeRaScanResultItem() : Parcelable {

    @SerializedName("items")
    var failedResult : FailedObdeRaScanResult? = null

    constructor(parcel: Parcel) : this() {
        // Reading recurses into FailedObdeRaScanResult, whose items list reads more of these
        // items.
        failedResult = parcel.readParcelable(FailedObdeRaScanResultItem::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // A null result is written as a null marker and reads back as null.
        parcel?.writeParcelable(failedResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FailedObdeRaScanResultItem> {
        override fun createFromParcel(parcel: Parcel): FailedObdeRaScanResultItem {
            return FailedObdeRaScanResultItem(parcel)
        }

        override fun newArray(size: Int): Array<FailedObdeRaScanResultItem?> {
            return arrayOfNulls(size)
        }
    }
}
