/*
 * Exposes QTI question options parsed by kotlinx.serialization, converting the inherited raw type
 * to a TEIType and treating ExtededText as a rubric.
 */
package com.zalratia.teacher.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class QTIOptions : TEIOptions() {

    @SerialName("qti_xml")
    var qtiXML: String? = null
        private set

    val type: TEIType
        get() = TEIType.fromInt(rawType)

    override val isRubric: Boolean
        get() {
            return type == TEIType.ExtededText
        }
}
