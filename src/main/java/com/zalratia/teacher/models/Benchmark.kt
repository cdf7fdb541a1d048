/*
 * Holds a benchmark read from JSON and lets it travel between Android components as a Parcelable.
 * The parcel constructor must read fields in exactly the order writeToParcel writes them: id,
 * update time, access hash, title, parent id, total score.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * classroom has no SerializedName, so it is never filled from JSON and must be attached
 * afterwards; it is not parcelled, since the classroom parcels its benchmarks.
 */
class Benchmark(): Parcelable {
    /**
     * Stays -1 when the JSON carries no id.
     */
    @SerializedName("id") var id = -1L
    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("default_access_hash") var defaultAccessHash: String? = null
    @SerializedName("title") var title: String? = null
    @SerializedName("parent_benchmark_id") var parentBenchmarkId: Long? = null
    @SerializedName("total_score") var totalScore = 0
    var classroom: Classroom? = null

    constructor(parcel: Parcel): this() {
        id = parcel.readLong()
        // The nullable date travels as its millisecond value in text; the empty string written for
        // null fails toLongOrNull and comes back as null, while "123" becomes Date(123).
        updatedAt = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        defaultAccessHash = parcel.readString()
        title = parcel.readString()
        parentBenchmarkId = parcel.readString()?.toLongOrNull()
        totalScore = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeLong(id)
        dest?.writeString(updatedAt?.time?.toString() ?: "")
        dest?.writeString(defaultAccessHash)
        dest?.writeString(title)
        // Written as text rather than a long so null can go out as "" and return as null instead
        // of 0.
        dest?.writeString(parentBenchmarkId?.toString() ?: "")
        dest?.writeInt(totalScore)
    }

    /**
     * Required by Parcelable; rebuilds each benchmark through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Benchmark> {
        override fun createFromParcel(parcel: Parcel): Benchmark {
            return Benchmark(parcel)
        }

        override fun newArray(size: Int): Array<Benchmark?> {
            return arrayOfNulls(size)
        }
    }
}
