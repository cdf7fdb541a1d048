/*
 * Holds one material record whose fields Gson fills from the JSON keys in the annotations, and
 * which Android can pass between components as a Parcelable. The secondary constructor and
 * writeToParcel must handle the fields in the same order, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Material() : Parcelable {
    /**
     * An id or testId of -1 means the value was never set by JSON or by a parcel.
     */
    @SerializedName("id") var id: Long = -1
    @SerializedName("test_id") var testId: Long = -1

    @SerializedName("available_benchmark_schools") var availableBenchmarkSchools: ArrayList<String> = ArrayList()
    @SerializedName("obdera") var isObdera: Boolean = false
    @SerializedName("distbenchmark") var isDistrictBenchmark: Boolean = false
    @SerializedName("available") var isAvailable: Boolean = false
    @SerializedName("total_score") var totalScore: Int = 0

    /**
     * Fields are read as id, testId, the three flags, the school list, then totalScore, which is
     * not the order they are declared in; writeToParcel must match this order exactly.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        testId = parcel.readLong()
        isObdera = parcel.readInt() == 1
        isDistrictBenchmark = parcel.readInt() == 1
        isAvailable = parcel.readInt() == 1
        // An absent list comes back as an empty ArrayList rather than null.
        availableBenchmarkSchools = parcel.createStringArrayList() ?: ArrayList()
        totalScore = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeLong(testId)
        // Each flag is stored as 1 for true or 0 for false, and reading treats only 1 as true.
        dest?.writeInt(if (isObdera) 1 else 0)
        dest?.writeInt(if (isDistrictBenchmark) 1 else 0)
        dest?.writeInt(if (isAvailable) 1 else 0)
        dest?.writeStringList(availableBenchmarkSchools)
        dest?.writeInt(totalScore)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Material> {
        override fun createFromParcel(parcel: Parcel): Material {
            return Material(parcel)
        }

        override fun newArray(size: Int): Array<Material?> {
            return arrayOfNulls(size)
        }
    }
}
