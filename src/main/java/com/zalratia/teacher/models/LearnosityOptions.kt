/*
 * Reads the QTI JSON carried in these Learnosity options to decide whether the item has a rubric,
 * and builds an HTML page that shows that rubric. The qti_xml object is the shared input: isRubric
 * and getRubricString both look up metadata.rubric in it, while type comes from the inherited
 * rawType. getRubricString returns a whole document whose script reports its rendered height
 * through androidLearnosityRubricInterface, so the host can size its view from those reports.
 */
package com.zalratia.teacher.models

import android.util.Log
import com.zalratia.teacher.utilities.LOG_TAG
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The class is serializable with kotlinx.serialization, and qtiXML is private, so callers can
 * reach it only through the getters below.
 */
@Serializable
class LearnosityOptions : TEIOptions() {
    @SerialName("qti_xml")
    private var qtiXML: JsonObject? = null

    fun getQtiXML(): JsonObject? = qtiXML

    /**
     * Recomputed from the inherited rawType on every access rather than stored.
     */
    val type get() = TEIType.fromInt(rawType)

    /**
     * A null qtiXML encodes as the JSON text null, not as an empty string.
     */
    fun getQtiXMLString(): String = Json.encodeToString(qtiXML)

    /**
     * True only when metadata.rubric exists and is not an empty string, for example rubric ""
     * gives false and "Score 1-4" gives true.
     */
    override val isRubric: Boolean get() {
        // Multiple choice types never count as rubrics, whatever their metadata holds.
        if (type == TEIType.MultipleChoiceQuestion || type == TEIType.MultipleChoiceMultipleResponse) {
            return false
        }

        // A missing metadata key, a metadata value that is not an object, or a missing rubric key
        // all give false.
        val rubricElement = (qtiXML?.get("metadata") as? JsonObject)?.get("rubric") ?: return false

        try {
            val rubric = Json.decodeFromJsonElement<String?>(rubricElement)

            // A null rubric still counts; only an empty one does not
            return rubric?.isEmpty() != true
        } catch (e: Exception) {
            // A rubric value that is neither a string nor null, such as a number or object, fails
            // to decode but still counts as present.
            return true
        }
    }

    fun getRubricString(): String {
        // With no rubric key this returns an empty string rather than a wrapped page.
        val rubricElement = (qtiXML?.get("metadata") as? JsonObject)?.get("rubric") ?: return ""

        var rubric = ""
        try {
            // Decoding as a non-null String fails for a JSON null or a non-string value, so the
            // rubric stays empty and an empty page is still returned.
            rubric = Json.decodeFromJsonElement<String>(rubricElement)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error getting rubric string")
        }

        // Wraps the rubric in a page that reports its size back to the app
        return """
                            <!DOCTYPE html>
                            <html>
                            <head><meta name="viewport" content="width=device-width"></head>

                            <script>
                                // Send content height whenever it changes
                                let lastHeight = 0
                                let lastWidth = window.innerWidth
                                const checkSize = () => {
                                    const height = document.scrollingElement.scrollHeight
                                    const width = document.scrollingElement.scrollWidth
                    
                                    if (lastHeight !== height || lastWidth !== width) {
                                        lastHeight = height
                                        lastWidth = width
                                        window.androidLearnosityRubricInterface.learnosityRubricDidResize(height)
                                    }                
                                }
                    
                                const observer = new MutationObserver(checkSize)
                                observer.observe(document.documentElement, { attributes: true, childList: true, subtree: true })
                                window.addEventListener('resize', () => {
                                    let width = window.innerWidth
                                    if (lastWidth !== width) {
                                        lastWidth = width
                                        checkSize()
                                    }
                                })
                                window.addEventListener('load', () => {
                                    checkSize()
                                    document.addEventListener('load', checkSize, true)
                                })
                                window.addEventListener('error', checkSize, true)
                                if (window.ResizeObserver) {
                                    new ResizeObserver(checkSize).observe(document.documentElement)
                                }
                                checkSize()
                            </script>
                            
                            $rubric
                            
                            </html>
            """.trimIndent()
    }
}
