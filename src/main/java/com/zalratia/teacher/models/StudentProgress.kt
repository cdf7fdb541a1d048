package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.zalratia.teacher.utilities.rubyToJson
import java.util.Date
import kotlinx.serialization.Serializable

/**
 * A student's answers in progress (score_progress), one per assessment item in seq order. The
 * answers come as a JSON array (or the text of one); each entry is a string ("A", "True", ""), an
 * answer object {"RESPONSE": ..., "SCORE": ...} for TEI items, or null.
 */
class StudentProgress() : Parcelable {
    @SerializedName("id") var id: Long = -1
    @SerializedName("updated_at") var updatedAt: Date? = null
    @SerializedName("student_id") var studentId: Long = -1
    @SerializedName("answers") private var answersJson: JsonElement? = null

    // Set by Gradable when handing the progress out; not parcelled
    @Transient var gradable: Gradable? = null

    val answers: List<StudentProgressAnswer>
        get() {
            // Missing answers give an empty list rather than null.
            var json = answersJson ?: return emptyList()
            if (json.isJsonPrimitive) {
                // Answers stored as text are parsed, Ruby hash syntax included. Text that fails to
                // parse gives an empty list.
                json = parseOrNull(json.asString) ?: return emptyList()
            }
            if (!json.isJsonArray) return emptyList()
            // Rebuilt on every read, with one answer per entry so positions stay aligned with the
            // items' seq order.
            return json.asJsonArray.map { entry ->
                val answerObject = when {
                    entry.isJsonObject -> entry.asJsonObject
                    // A string starting with "{" is an answer object saved as text. If it doesn't
                    // parse to an object, it is kept as a plain string answer.
                    entry.isJsonPrimitive && entry.asString.startsWith("{") -> parseOrNull(entry.asString)?.takeIf { it.isJsonObject }?.asJsonObject
                    else -> null
                }
                when {
                    answerObject != null -> StudentProgressObjectAnswer(
                        answerObject.get("RESPONSE")?.toString() ?: "null",
                        answerObject.get("SCORE")?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toLong())
                    entry.isJsonNull -> StudentProgressStringAnswer(null)
                    else -> StudentProgressStringAnswer(entry.asString)
                }
            }
        }

    private fun parseOrNull(text: String): JsonElement? =
        try { JsonParser.parseString(text.rubyToJson()) } catch (e: Exception) { null }

    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        updatedAt = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        studentId = parcel.readLong()
        // Answers travel as JSON text, and null stays null.
        answersJson = parcel.readString()?.let { JsonParser.parseString(it) }
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(updatedAt?.time?.toString() ?: "")
        parcel?.writeLong(studentId)
        parcel?.writeString(answersJson?.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StudentProgress> {
        override fun createFromParcel(parcel: Parcel): StudentProgress {
            return StudentProgress(parcel)
        }

        override fun newArray(size: Int): Array<StudentProgress?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * A TEI answer in progress. responseString is the RESPONSE as JSON text; without a SCORE the
 * answer still needs grading.
 */
@Serializable
data class StudentProgressObjectAnswer(
    val responseJson: String,
    val scoreValue: Long?
) : StudentProgressAnswer() {
    override val responseString: String
        get() = responseJson
    override val score: Long?
        get() = scoreValue
    override val needsGrading: Boolean
        get() = scoreValue == null
}
