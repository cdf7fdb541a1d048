package com.zalratia.teacher.models

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.zalratia.teacher.utilities.LOG_TAG
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class Evidence() : Parcelable {
    @SerializedName("id")
    var id: Long = -1

    @SerializedName("evidence_type")
    var evidenceType: Int = -1

    @SerializedName("url")
    var url: String = ""

    @SerializedName("thumbnail_url")
    var thumbnailUrl: String = ""

    @SerializedName("friendly_url")
    var friendlyUrl: String = ""

    @SerializedName("note")
    var note: String = ""

    @SerializedName("size")
    var size: String = ""

    @SerializedName("mime_type")
    var mimeType: String = ""

    @SerializedName("assessment_id")
    var assessmentId: Long? = null

    @SerializedName("benchmarks_id")
    var benchmarksId: Long? = null

    @SerializedName("student_id")
    var studentId: Long? = null

    @SerializedName("created_at")
    var createdAt: Date? = null

    @SerializedName("updated_at")
    var updatedAt: Date? = null

    @SerializedName("archived")
    var archived: Boolean = false

    // Temporary data
    var tempBitmapPath: String? = null

    // Custom setter that writes the bitmap to a temporary PNG file and stores its path in
    // tempBitmapPath. Transient: Gson never reads or writes the bitmap
    @Transient var tempBitmap: Bitmap? = null
        set(bitmap) {
            // The file is written before the setter returns, so a copy or upload made right
            // after the assignment sees the new path; a null bitmap, or a failed write, leaves no
            // path of an earlier bitmap behind.
            field = bitmap
            tempBitmapPath = null
            bitmap?.let {
                try {
                    // The "png" suffix has no dot, so the file name ends in "png" rather than
                    // ".png".
                    val file = File.createTempFile(
                        "evidence_${assessmentId}_$studentId",
                        "png"
                    )
                    // use closes the stream even when compressing or flushing throws.
                    FileOutputStream(file).use { stream ->
                        // PNG is lossless, so the quality value of 100 has no effect on output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        stream.flush()
                    }
                    tempBitmapPath = file.path
                } catch (e: IOException) {
                    Log.d(LOG_TAG, e.localizedMessage)
                }
            }
        }

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        evidenceType = parcel.readInt()
        // Nullable IDs travel as strings because a null Long is written as "null", which
        // toLongOrNull turns back into null.
        assessmentId = parcel.readString()?.toLongOrNull()
        benchmarksId = parcel.readString()?.toLongOrNull()
        studentId = parcel.readString()?.toLongOrNull()
        url = parcel.readString() ?: ""
        thumbnailUrl = parcel.readString() ?: ""
        friendlyUrl = parcel.readString() ?: ""
        note = parcel.readString() ?: ""
        size = parcel.readString() ?: ""
        mimeType = parcel.readString() ?: ""
        // Dates travel as epoch milliseconds in a string; an empty string means no date and reads
        // back as null.
        createdAt = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        updatedAt = parcel.readString()?.toLongOrNull()?.let { Date(it) }
        archived = parcel.readInt() == 1
        tempBitmapPath = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeInt(evidenceType)
        parcel?.writeString(assessmentId.toString())
        parcel?.writeString(benchmarksId.toString())
        parcel?.writeString(studentId.toString())
        parcel?.writeString(url)
        parcel?.writeString(thumbnailUrl)
        parcel?.writeString(friendlyUrl)
        parcel?.writeString(note)
        parcel?.writeString(size)
        parcel?.writeString(mimeType)
        parcel?.writeString(createdAt?.time?.toString() ?: "")
        parcel?.writeString(updatedAt?.time?.toString() ?: "")
        parcel?.writeInt(if (archived) 1 else 0)
        // The temp path is parcelled so the copy can find the written PNG without the bitmap
        // itself, which is not parcelled.
        parcel?.writeString(tempBitmapPath)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Evidence> {
        override fun createFromParcel(parcel: Parcel): Evidence {
            return Evidence(parcel)
        }

        override fun newArray(size: Int): Array<Evidence?> {
            return arrayOfNulls(size)
        }

        /**
         * Creates an unarchived Evidence of the given type.
         * @param evidenceType EvidenceType value
         * @param assessmentId ID of the assessment to associate with the evidence
         * @param studentId ID of the student to associate with the evidence
         */
        fun newInstance(
            evidenceType: Int,
            assessmentId: Long?,
            studentId: Long?
        ): Evidence {
            // archived is set explicitly even though false is already the default.
            return Evidence().apply {
                this.evidenceType = evidenceType
                this.assessmentId = assessmentId
                this.studentId = studentId
                archived = false
            }
        }


        /**
         * Converts a JSON response from the server to an Evidence data model.
         * Returns null if the response can't be parsed or holds no evidence.
         */
        fun getEvidenceFromJSON(jsonString: String?) =
            try {
                // Dates from the server must match this pattern, for example "2020-01-02 13:45:00
                // UTC"; a mismatch throws and yields null.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create()
                val response = gson.fromJson(jsonString, EvidenceResponse::class.java)
                response?.wrapper?.evidence
            } catch (e: Exception) {
                null
            }
    }
}
