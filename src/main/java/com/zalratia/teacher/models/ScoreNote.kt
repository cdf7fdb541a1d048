/*
 * An empty Parcelable with no fields, so writeToParcel writes nothing and the Parcel constructor
 * reads nothing. This lets ScoreNote instances sit in Score.scoreNotes when a Score is parcelled.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable

class ScoreNote() : Parcelable {

    constructor(parcel: Parcel) : this()

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // No fields to write.
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ScoreNote> {
        override fun createFromParcel(parcel: Parcel): ScoreNote {
            return ScoreNote(parcel)
        }

        override fun newArray(size: Int): Array<ScoreNote?> {
            return arrayOfNulls(size)
        }
    }
}
