/*
 * Pairs a display name with a MenuSortOption and parcels both as strings. The enum is stored by
 * its constant name.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable

class SortOption(val name: String, val option: MenuSortOption) : Parcelable {
    /**
     * Reads name and then option, in the order writeToParcel wrote them. The option string must
     * match a MenuSortOption constant name.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        MenuSortOption.valueOf(parcel.readString() ?: "")) {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(name)
        parcel?.writeString(option.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SortOption> {
        override fun createFromParcel(parcel: Parcel): SortOption {
            return SortOption(parcel)
        }

        override fun newArray(size: Int): Array<SortOption?> {
            return arrayOfNulls(size)
        }
    }

}
