/*
 * A Parcelable that carries no fields. writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so CREATOR always rebuilds it as a fresh empty object.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable

class ScoreProgress() : Parcelable {

    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // No fields to write.
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScoreProgress> {
        override fun createFromParcel(parcel: Parcel): ScoreProgress {
            return ScoreProgress(parcel)
        }

        override fun newArray(size: Int): Array<ScoreProgress?> {
            return arrayOfNulls(size)
        }
    }
}
