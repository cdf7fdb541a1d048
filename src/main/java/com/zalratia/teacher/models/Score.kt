/*
 * Holds one score record that Gson fills from JSON by the serialized names and that Android passes
 * between components as a Parcelable, together with its score notes and item scores. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. getRawScoreFromJSON
 * parses a ScoreResponse and returns the Score nested under data and score_raw_score.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.util.Date

class Score() : Parcelable {
    /**
     * Stays -1 unless JSON or a parcel supplies an id.
     */
    @JvmField @SerializedName("id") var id: Long = -1
    @SerializedName("score_notes") var scoreNotes: ArrayList<ScoreNote> = arrayListOf()
    @JvmField @SerializedName("item_scores") var itemScores: ArrayList<ItemScore> = arrayListOf()
    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("assessment_id") var assessmentId: Long? = null
    @JvmField @SerializedName("value") var value: Int = 0
    @SerializedName("current") var current: Boolean = false
    @JvmField @SerializedName("student_id") var studentId: Long? = null
    @SerializedName("scale_level_id") var scaleLevelId: Long? = null
    @SerializedName("calculated_scale_level_id") var calculatedScaleLevelId: Long? = null
    @SerializedName("parent_score_id") var parentScoreId: Long? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // Nullable longs travel as strings: null is written as "", which toLongOrNull turns back
        // into null, while a Date at 1000 ms is written "1000" and rebuilt as Date(1000).
        val updatedAtLong = parcel.readString()?.toLongOrNull()
        updatedAt = if (updatedAtLong != null) {
            Date(updatedAtLong)
        } else null
        assessmentId = parcel.readString()?.toLongOrNull()
        value = parcel.readInt()
        // The boolean is stored as 1 or 0, and any other int reads as false.
        current = parcel.readInt() == 1
        studentId = parcel.readString()?.toLongOrNull()
        scaleLevelId = parcel.readString()?.toLongOrNull()
        calculatedScaleLevelId = parcel.readString()?.toLongOrNull()
        parentScoreId = parcel.readString()?.toLongOrNull()
        // Each list is read with its element class's loader so that the Parcelable elements can be
        // rebuilt.
        scoreNotes = parcel.readArrayList(ScoreNote::class.java.classLoader) as ArrayList<ScoreNote>
        itemScores = parcel.readArrayList(ItemScore::class.java.classLoader) as ArrayList<ItemScore>
    }

    /**
     * The write order here must match the read order in the Parcel constructor, field for field.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(updatedAt?.time?.toString() ?: "")
        parcel?.writeString(assessmentId?.toString() ?: "")
        parcel?.writeInt(value)
        parcel?.writeInt(if (current) 1 else 0)
        parcel?.writeString(studentId?.toString() ?: "")
        parcel?.writeString(scaleLevelId?.toString() ?: "")
        parcel?.writeString(calculatedScaleLevelId?.toString() ?: "")
        parcel?.writeString(parentScoreId?.toString() ?: "")
        parcel?.writeList(scoreNotes)
        parcel?.writeList(itemScores)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Score> {
        override fun createFromParcel(parcel: Parcel): Score {
            return Score(parcel)
        }

        override fun newArray(size: Int): Array<Score?> {
            return arrayOfNulls(size)
        }

        fun getRawScoreFromJSON(jsonString: String?): Score? {
            return try {
                // Dates in the JSON must match this pattern to be parsed.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create()
                val response = gson.fromJson(
                    jsonString,
                    ScoreResponse::class.java
                )
                // The result is null when data or score_raw_score is absent, and any exception
                // during parsing also yields null.
                response.wrapper?.score
            } catch (e: Exception) {
                null
            }
        }
    }

}
