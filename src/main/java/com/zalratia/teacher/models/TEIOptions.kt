/*
 * Holds one question item's option data decoded from JSON by kotlinx.serialization, with several
 * JSON keys mapped to other property names through SerialName. Fields with private setters can be
 * assigned only by decoding or by this class itself, not by callers. Computed flags classify the
 * item from its format string, and subclasses may override the rubric flag.
 */
package com.zalratia.teacher.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonObject

@Serializable
open class TEIOptions {
    var num: Int = 0
        private set
    val options: List<String> = emptyList()
    var answer: String? = null
        private set
    @SerialName("obj") val objectiveName: String = ""
    /**
     * A missing key decodes to 999, which is TEIType.Unknown's code.
     */
    @SerialName("type") val rawType: Int = TEIType.Unknown.typeNumber
    @SerialName("type_name") val typeName: String = ""
    @SerialName("auto_graded") var autoGraded: Boolean = false
        private set
    var obdera: Boolean = false
        private set
    val questionId: Int = -1
    @SerialName("bank_id") val bankId: Int = -1
    val title: String = ""
    var dok: String? = null
        private set
    var points: Int = 0
        private set
    val format: String = ""
    val passages: List<JsonObject> = emptyList()
    var shuffleable: Boolean = false
        private set
    val id: Long = -1

    open val isRubric: Boolean
        get() = false

    /**
     * Format "xml" sets this flag and "js" sets the next one, so any other format leaves both
     * false.
     */
    val isQTI: Boolean
        get() = format == "xml"

    val isLearnosity: Boolean
        get() = format == "js"
}
