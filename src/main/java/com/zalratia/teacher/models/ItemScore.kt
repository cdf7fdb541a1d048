package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.zalratia.teacher.utilities.rubyToJson
import java.util.Date

/**
 * A student's saved answer to one assessment item, from a score's item_scores. For bubble items
 * answer holds the marked choices ("A", "AB", "T"); for TEI items it is the saved answer object,
 * as JSON or Ruby hash text: {"RESPONSE"=>..., "SCORE"=>...}.
 */
class ItemScore() : Parcelable {
    /**
     * -1 until set from JSON or a parcel.
     */
    @SerializedName("id") var id: Long = -1
    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("answer") var answer: String = ""
    // Null while the item is not graded
    @SerializedName("points") var points: Int? = null
    @SerializedName("score_id") var scoreId: Long? = null
    @SerializedName("assessment_item_id") var assessmentItemId: Long? = null

    /**
     * The saved response as JSON text: the RESPONSE part of a TEI answer, else the answer itself.
     */
    val responseString: String?
        get() = try {
            // Ruby hash text is made into JSON first, so {"RESPONSE"=>["x"]} gives ["x"]. A plain
            // answer like "AB", or an object without RESPONSE, returns the answer unchanged.
            JsonParser.parseString(answer.rubyToJson()).asJsonObject.get("RESPONSE")?.toString() ?: answer
        } catch (e: Exception) {
            answer
        }

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        // Nullable numbers travel as strings. The "" written for null reads back as null through
        // toLongOrNull.
        updatedAt = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        answer = parcel.readString() ?: ""
        points = parcel.readString()?.toIntOrNull()
        scoreId = parcel.readString()?.toLongOrNull()
        assessmentItemId = parcel.readString()?.toLongOrNull()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // Fields must be written in the order the Parcel constructor reads them.
        parcel?.writeLong(id)
        parcel?.writeString(updatedAt?.time?.toString() ?: "")
        parcel?.writeString(answer)
        parcel?.writeString(points?.toString() ?: "")
        parcel?.writeString(scoreId?.toString() ?: "")
        parcel?.writeString(assessmentItemId?.toString() ?: "")
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The marked choices, comparable with the item's options: "AB" on a double bubble gives A
     * and B.
     */
    fun getAnswersForAssessmentItem(assessmentItem: AssessmentItem): List<String> =
        assessmentItem.choicesIn(answer)

    /**
     * Joins the choices back together, e.g. "True" on a T/F item gives "T".
     */
    fun getAnswersStringForAssessmentItem(assessmentItem: AssessmentItem): String? =
        getAnswersForAssessmentItem(assessmentItem).joinToString("")

    companion object CREATOR : Parcelable.Creator<ItemScore> {
        override fun createFromParcel(parcel: Parcel): ItemScore {
            return ItemScore(parcel)
        }

        override fun newArray(size: Int): Array<ItemScore?> {
            return arrayOfNulls(size)
        }
    }
}
