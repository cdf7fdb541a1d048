/*
 * Holds the mode settings of a failed scan. Gson fills it from the "mode" object of a
 * FailedObdeRaScanResult, and it travels between Android components as a Parcelable. The CREATOR
 * companion lets Parcel.readParcelable rebuild it when the owning result is unparceled. The parcel
 * constructor and writeToParcel must agree on a field order that differs from the declaration
 * order, and booleans travel as an int of 1 or 0.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class FailedObdeRaScanMode() : Parcelable {
    @SerializedName("scan_mode")
    var scanMode: String = ""

    @SerializedName("type")
    var type: String = ""

    @SerializedName("auto_length")
    var autoLength: Boolean = false

    @SerializedName("exam_versions")
    var examVersions: Int = 0

    @SerializedName("exam_answer_multiplicities")
    var examAnswerMultiplicities: Int = 0

    @SerializedName("output_version")
    var outputVersion: Int = 0

    @SerializedName("exam_length")
    var examLength: Int = 0

    /**
     * Reads in writeToParcel's order: autoLength, examVersions, examAnswerMultiplicities,
     * outputVersion, scanMode, examLength, type. Moving or dropping one read shifts every later
     * field onto the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        autoLength = parcel.readInt() == 1
        examVersions = parcel.readInt()
        examAnswerMultiplicities = parcel.readInt()
        outputVersion = parcel.readInt()
        // A null string reads back as an empty scanMode, so the field is never null after
        // unparceling.
        scanMode = parcel.readString() ?: ""
        examLength = parcel.readInt()
        type = parcel.readString() ?: ""
    }

    /**
     * Any change here needs the same change, in the same position, in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeInt(if (autoLength) 1 else 0)
        parcel?.writeInt(examVersions)
        parcel?.writeInt(examAnswerMultiplicities)
        parcel?.writeInt(outputVersion)
        parcel?.writeString(scanMode)
        parcel?.writeInt(examLength)
        parcel?.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FailedObdeRaScanMode> {
        override fun createFromParcel(parcel: Parcel): FailedObdeRaScanMode {
            return FailedObdeRaScanMode(parcel)
        }

        override fun newArray(size: Int): Array<FailedObdeRaScanMode?> {
            return arrayOfNulls(size)
        }
    }
}
