/*
 * Pairs a level with a score, filled from JSON and Parcelable so it can be passed between Android
 * components.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CutScore(): Parcelable {
    @SerializedName("level") var level: Int = 0
    @SerializedName("score") var score: Int = 0

    constructor(parcel: Parcel) : this() {
        // Must read in the same order writeToParcel writes: level first, then score.
        level = parcel.readInt()
        score = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(level)
        dest?.writeInt(score)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets Android rebuild CutScore instances and arrays of them from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<CutScore> {
        override fun createFromParcel(parcel: Parcel): CutScore {
            return CutScore(parcel)
        }

        override fun newArray(size: Int): Array<CutScore?> {
            return arrayOfNulls(size)
        }
    }
}
