package com.zalratia.teacher.singletons

import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.LearnosityOptions
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import kotlinx.serialization.json.JsonPrimitive

/**
 * Serves the question and answer pages of one Learnosity item from a local web server.
 * The pages stand in plainly for Learnosity's question service: they show the item's question
 * JSON and talk to the app through window.androidLearnosityInterface.
 */
object LearnosityHelper {

    /**
     * One server shared by every call; a later call on another port replaces it.
     */
    private var server: LearnosityServer? = null

    /**
     * Starts the server on the port (or reuses the one already there) and points it at the item.
     * @param assessmentItem - Learnosity item whose pages are served
     * @param existingAnswer - saved response as JSON text, if any
     * @param port - localhost port serving /question and /answer
     * @param completion - true once the pages can be loaded, false if the server could not start
     */
    fun loadWebserverFor(assessmentItem: AssessmentItem, existingAnswer: String?, port: Int, completion: (success: Boolean) -> Unit) {
        // Reused only while alive and on the requested port; otherwise the old one is stopped and
        // a new one started.
        val running = server?.takeIf { it.isAlive && it.listeningPort == port } ?: try {
            // Stopping first releases the old listener before a new one is bound.
            server?.stop()
            // Daemon threads, so the listener never keeps the process alive on its own.
            LearnosityServer(port).also { it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        } catch (e: IOException) {
            // Cleared so a later call starts over instead of reusing a server that never started.
            server = null
            completion(false)
            return
        }
        // Inlined into the page as a script literal, where "</" is escaped so the text cannot
        // close the script element. Items without LearnosityOptions send JS null, and the page
        // then falls back to {}.
        running.question = (assessmentItem.teiOptions as? LearnosityOptions)?.getQtiXMLString() ?: "null"
        // The page receives this as a JS string and tries JSON.parse on it, so text that is not
        // JSON stays plain text; null stays null.
        running.answer = existingAnswer
        server = running
        completion(true)
    }

    /**
     * Bound to localhost only, so only this device can load the pages.
     */
    private class LearnosityServer(port: Int) : NanoHTTPD("localhost", port) {
        /**
         * Volatile because these are set on the caller's thread and read on the server's request
         * threads.
         */
        @Volatile var question = "null"
        @Volatile var answer: String? = null

        override fun serve(session: IHTTPSession): Response {
            // Only /question and /answer exist; every other path gets 404.
            return when (session.uri) {
                "/question" -> newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page(false))
                "/answer" -> newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page(true))
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
            }
        }

        /**
         * The question page takes a response (a choice when the question lists options, text
         * otherwise) and reports it as {"RESPONSE": ...}; the answer page shows the question's
         * valid response read-only.
         */
        private fun page(isAnswer: Boolean): String = """
            <!DOCTYPE html>
            <html>
            <head><meta name="viewport" content="width=device-width"></head>
            <body>
            <div class="lrn_response_input_wrapper">
                <p id="stimulus"></p>
                <div id="response"></div>
            </div>
            <script>
                var bridge = window.androidLearnosityInterface
                var question = ${question.replace("</", "<\\/")} || {}
                var isAnswer = $isAnswer
                var saved = ${JsonPrimitive(answer).toString().replace("</", "<\\/")}
                try { saved = JSON.parse(saved) } catch (e) { }
                var valid = ((question.validation || {}).valid_response || {}).value
                var current = isAnswer ? valid : saved
                var box = document.getElementById('response')
                document.getElementById('stimulus').innerHTML = question.stimulus || ''

                function changed(response) {
                    current = response
                    bridge.answerChanged(JSON.stringify({ RESPONSE: response }))
                    resized()
                }
                function resized() {
                    bridge.learnosityDidResize(document.body.scrollHeight, document.body.scrollWidth, isAnswer)
                }

                if (Array.isArray(question.options)) {
                    question.options.forEach(function (option) {
                        var label = document.createElement('label')
                        var input = document.createElement('input')
                        input.type = 'radio'
                        input.name = 'response'
                        input.disabled = isAnswer
                        input.checked = [].concat(current || []).indexOf(option.value) >= 0
                        input.onchange = function () { changed([option.value]) }
                        label.appendChild(input)
                        label.appendChild(document.createTextNode(option.label))
                        box.appendChild(label)
                        box.appendChild(document.createElement('br'))
                    })
                } else {
                    var text = document.createElement('textarea')
                    text.readOnly = isAnswer
                    text.value = current == null ? '' : (typeof current === 'string' ? current : JSON.stringify(current))
                    text.oninput = function () { changed(text.value) }
                    box.appendChild(text)
                }
                bridge.learnosityReady(isAnswer ? 'answer' : 'question')
                resized()
            </script>
            </body>
            </html>
        """.trimIndent()
    }
}
