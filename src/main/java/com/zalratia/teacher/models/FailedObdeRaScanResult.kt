/*
 * Models a failed scan result that failedResultFromJson parses from JSON and that travels between
 * Android components as a Parcelable. Its items list holds FailedObdeRaScanResultItem objects, and
 * each item nests another result, so both parsing and parceling recurse through that tree. The
 * nested mode is written and read through FailedObdeRaScanMode's own CREATOR. The parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.zalratia.teacher.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic

class FailedObdeRaScanResult() : Parcelable {

    @SerializedName("items")
    var items : ArrayList<FailedObdeRaScanResultItem> = arrayListOf()

    /**
     * There is no SerializedName here, so Gson matches this field by its name, the JSON key
     * "answers".
     */
    var answers : ArrayList<String> = arrayListOf()

    @SerializedName("formcode_data")
    var formcodeData: String = ""

    @SerializedName("bad_form")
    var badForm: Boolean = false

    @SerializedName("bad_form_version")
    var badFormVersion: Boolean = false

    @SerializedName("obdera_id")
    var obderaId: Long? = null

    @SerializedName("mode")
    var failedObderaScanMode: FailedObdeRaScanMode? = null

    /**
     * Read order must mirror writeToParcel: answers first, then items, flags, obderaId, mode and
     * formcodeData.
     */
    constructor(parcel: Parcel) : this() {
        answers = parcel.createStringArrayList() ?: arrayListOf()
        // readArrayList returns an untyped list, so this cast is unchecked. Each element is
        // rebuilt through the item's CREATOR, which is found with the given class loader.
        items = parcel.readArrayList(FailedObdeRaScanResultItem::class.java.classLoader) as ArrayList<FailedObdeRaScanResultItem>
        badForm = parcel.readInt() == 1
        badFormVersion = parcel.readInt() == 1
        // A null obderaId is written as a null string and reads back as null; a non-numeric
        // string also becomes null.
        obderaId = parcel.readString()?.toLongOrNull()
        failedObderaScanMode = parcel.readParcelable(FailedObdeRaScanMode::class.java.classLoader)
        formcodeData = parcel.readString() ?: ""
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeStringList(answers)
        parcel?.writeList(items)
        parcel?.writeInt(if (badForm) 1 else 0)
        parcel?.writeInt(if (badFormVersion) 1 else 0)
        parcel?.writeString(obderaId?.toString())
        // A null mode is written as a null marker, and readParcelable reads it back as null.
        parcel?.writeParcelable(failedObderaScanMode, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
        parcel?.writeString(formcodeData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FailedObdeRaScanResult> {
        override fun createFromParcel(parcel: Parcel): FailedObdeRaScanResult {
            return FailedObdeRaScanResult(parcel)
        }

        override fun newArray(size: Int): Array<FailedObdeRaScanResult?> {
            return arrayOfNulls(size)
        }

        /**
         * JvmStatic lets Java callers call this on the class itself. A parse exception yields an
         * empty default result instead of propagating.
         */
        @JvmStatic
        fun failedResultFromJson(jsonString: String?): FailedObdeRaScanResult =
            try {
                GsonBuilder()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss zzz")
                    .create()
                    .fromJson(jsonString, FailedObdeRaScanResult::class.java)
            } catch (e: Exception) {
                FailedObdeRaScanResult()
            }

    }
}
