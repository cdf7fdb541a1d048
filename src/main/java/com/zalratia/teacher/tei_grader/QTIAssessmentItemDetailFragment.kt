/*
 * Shows one QTI assessment item in a WebView that runs a local JavaScript app, and passes the
 * grader's answer and rubric score between that page and the host activity. setupWebView loads the
 * page and registers a JavaScript bridge. The page calls qtiReady, after which loadQTIItemFor can
 * push Base64-encoded item XML. When the page reports the item as rendered, the stored answer and
 * score are restored. Answer and rubric changes from the page are read back with
 * evaluateJavascript and sent to the listener as JSON objects.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.QTIOptions
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.toDp
import java.nio.charset.Charset
import java.util.Base64
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Uses one WebView for its whole life and swaps items by unloading the old one and loading new XML
 * into the same page.
 */
class QTIAssessmentItemDetailFragment : Fragment() {
    private lateinit var webView: WebView
    /**
     * Holds the last XML sent to the page, with newlines and tabs already removed.
     */
    private var xmlString: String = ""
    private var assessmentItem: AssessmentItem? = null
    private var existingAnswer: String? = null
    private var existingRubricScore: String? = null
    /**
     * Set to true only by the page's qtiReady callback; until then loadQTIItem does nothing.
     */
    private var isReady: Boolean = false
    /**
     * Stays null unless the host context implements the interface, and every callback is skipped
     * while it is null.
     */
    private var listener: OnQTIAssessmentDetailFragmentInteraction? = null
    private lateinit var rotateCard: RelativeLayout

    interface OnQTIAssessmentDetailFragmentInteraction {
        fun onAnswerDidChange(jsonObject: JsonObject, assessmentItem: AssessmentItem)
        /**
         * Has an empty default body, so hosts need to implement it only if they react to
         * readiness.
         */
        fun onQTIReady() {}
        fun onQTIAssessmentItemDetailError(error: QTIAssessmentItemDetailError)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {}
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.fragment_qti_assessment_item_detail, container, false
        )
        webView = view.findViewById(R.id.qti_assessment_item_detail_webview)
        rotateCard = view.findViewById(R.id.rotate_card)
        // Runs after both views are found, because setupWebView uses webView straight away.
        setupWebView()
        return view
    }

    /**
     * The bridge is added before loadUrl because a JavaScript interface becomes visible to a page
     * only when that page loads.
     */
    fun setupWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        // Add Javascript Interface for QTI
        webView.addJavascriptInterface(QTIJavascriptInterface(), "androidQtiInterface")
        webView.loadUrl("file:///android_asset/qti/www/index.html?item=item")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnQTIAssessmentDetailFragmentInteraction) {
            listener = context
        }
    }

    /**
     * Parsing and then re-serialising turns the answer into a valid JSON literal for the script.
     * Input that is not JSON is logged and dropped without touching the page.
     */
    fun setAnswer(itemAnswer: String) {
        val answerJson = try {
            kotlinx.serialization.json.Json.parseToJsonElement(itemAnswer).toString()
        } catch (e: kotlinx.serialization.SerializationException) {
            Log.v("Set Answer", "Answer is not valid JSON")
            return
        }
        // Passes the parsed JSON straight into the script as an object literal, keyed by the
        // item's response identifier.
        val jscode = "" +
            "this.enyo.$.app_scroller_assessmentItem.$.itemBody.setResponseFor" +
            "(" +
            "this.enyo.$.app_scroller_assessmentItem.$.responseDeclaration.getIdentifier()" +
            ", $answerJson )"

        // evaluateJavascript must run on the UI thread, and these setters can be reached from a
        // delayed main-looper task or from the host.
        activity?.runOnUiThread {
            webView.evaluateJavascript(jscode) { s ->
                Log.v("Set Answer", s)
            }
        }
    }

    /**
     * Writes the score into the points input on the page. The replacements escape backslashes
     * first, so the backslashes added for quotes are not doubled.
     */
    fun setRubricScore(scoreString: String) {
        // Escape the score so it stays inside the JavaScript string literal
        val escapedScore = scoreString.replace("\\", "\\\\").replace("\"", "\\\"")
        activity?.runOnUiThread {
            webView.evaluateJavascript(
                """
                document.getElementById("app_scroller_assessmentItem_itemAnswer_points").value = "$escapedScore"
            """.trimIndent()
            ) {}
        }
    }

    /**
     * Runs before every load and on load errors, so a stale item never stays on screen.
     */
    fun unloadCurrentQTIItem() {
        activity?.runOnUiThread {
            webView.evaluateJavascript("this.enyo.$.app.unloadItem()") {}
        }
    }

    /**
     * Stores the item, answer and score before loading, because qtiAssessmentItemRendered reads
     * them back later.
     */
    fun loadQTIItemFor(assessmentItem: AssessmentItem, existingAnswer: String?, existingRubricScore: String?) {
        this.assessmentItem = assessmentItem
        this.existingAnswer = existingAnswer
        // A literal "null" string from the caller means there is no score, so nothing gets written
        // to the points field.
        this.existingRubricScore = if (existingRubricScore == "null") null else existingRubricScore
        val qtiOptions = assessmentItem.teiOptions as? QTIOptions
        // Without options or XML the previous item is unloaded and the host is told.
        val qtiXML = qtiOptions?.qtiXML
            ?: run {
                unloadCurrentQTIItem()
                listener?.onQTIAssessmentItemDetailError(if (qtiOptions == null) QTIAssessmentItemDetailError.NoQTIOptions else QTIAssessmentItemDetailError.NoQtiXmlString)
                return
            }

        // If the page is not ready yet, the stored fields stay set but nothing is queued, so the
        // item appears only after a later call.
        loadQTIItem(qtiXML)
    }

    private fun loadQTIItem(xmlString: String) {
        if (!isReady) {
            return
        }
        unloadCurrentQTIItem()

        // Newlines and tabs are removed before encoding, so the encoded document contains neither.
        this.xmlString =
            xmlString.replace("\n", "")
                .replace("\t","")

        // java.util.Base64 needs API 26. Older devices use android.util.Base64 with NO_WRAP, which
        // also produces a single line.
        val base64String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getEncoder().encodeToString(
                this.xmlString.toByteArray(
                    charset =
                    Charset.forName("UTF-8")
                )
            )
        } else {
            android.util.Base64.encodeToString(
                this.xmlString.toByteArray(
                    charset =
                    Charset.forName("UTF-8")
                ),
                android.util.Base64.NO_WRAP
            )
        }

        activity?.runOnUiThread {
            // The Base64 alphabet has no quotes or backslashes, so the encoded text can sit inside
            // the double-quoted JavaScript string without escaping.
            webView.evaluateJavascript("this.enyo.$.app.loadBase64Doc(\"$base64String\", true)") {
                Log.v("QTI Load Item", it)
                // Alter code to fit exact width of card
                setBodyWidth()
            }
        }
    }

    /**
     * Appends a new style element on each load. For a 400 dp wide WebView, the body and passages
     * get 340px and answers get 370px.
     */
    private fun setBodyWidth() {
        val webviewWidthDps = webView.width.toDp()
        val bodyWidth = webviewWidthDps - 60
        val widthString = ".itemBody { width: ${bodyWidth}px; } .jsqtiAnswer { width: ${webviewWidthDps - 30}px} .jsqtiPassage, .passageFrame {width: ${bodyWidth}px};"
        val jsString = "var style = document.createElement('style'); " +
            "style.innerHTML = '$widthString'; document.head.appendChild(style)"

        // Also reached from the evaluateJavascript callback, so the same UI-thread rule applies.
        activity?.runOnUiThread {
            webView.evaluateJavascript(jsString) { }
        }
    }

    /**
     * Results come back JSON-encoded, for example "812". If the element is missing, the result is
     * "null", toIntOrNull fails, and the visibility is left unchanged.
     */
    private fun checkScrollWidth() {
        webView.evaluateJavascript("document.getElementsByClassName(\"itemBody\")[0].scrollWidth") { scrollWidthString ->
            val scrollWidth = scrollWidthString.toIntOrNull() ?: return@evaluateJavascript
            webView.evaluateJavascript("document.getElementsByClassName(\"itemBody\")[0].clientWidth") { clientWidthString ->
                val clientWidth = clientWidthString.toIntOrNull() ?: return@evaluateJavascript
                // The rotate card is shown only when the item body is wider than its visible area,
                // for example scrollWidth 812 against clientWidth 640.
                rotateCard.visibility = if (scrollWidth > clientWidth) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The input's value comes back as a JSON string such as "\"7\"". Stripping the quotes gives 7,
     * while an empty or non-numeric value gives null.
     */
    private fun getCurrentRubricScore(scoreResponse: (score: Int?) -> Unit) {
        activity?.runOnUiThread {
            webView.evaluateJavascript("document.getElementById(\"app_scroller_assessmentItem_itemAnswer_points\").value") {
                scoreResponse(it.replace("\"", "").toIntOrNull())
            }
        }
    }

    private fun getCurrentAnswer() {
        activity?.runOnUiThread {
            // submit() is expected to return the response as a JSON object. A lenient Json
            // instance is used to decode it.
            webView.evaluateJavascript("this.enyo.$.app_scroller_assessmentItem.submit()") {
                val jsonAnswer = kotlinx
                    .serialization
                    .json
                    .Json(from = kotlinx.serialization.json.Json.Default, builderAction = { isLenient = true })

                val jsonObject = jsonAnswer.decodeFromString<JsonObject>(it)
                val assessmentItem = this.assessmentItem
                if (assessmentItem != null) {
                    listener?.onAnswerDidChange(jsonObject, assessmentItem)
                }
                Log.v(LOG_TAG, "Get Answer " + it)
            }
        }
    }

    /**
     * Clears focus from the WebView before the score field is read and compared.
     */
    fun finishEditing(completeBlock: () -> Unit) {
        webView.clearFocus()
        forceRubricUpdate(completeBlock)
    }

    /**
     * If no score can be read, or the score matches the stored one, completeBlock runs at once.
     * With stored "5", a score of 5 finishes immediately, while 7 leads to a submit.
     */
    fun forceRubricUpdate(completeBlock: () -> Unit) {
        getCurrentRubricScore { score ->
            if (score == null) {
                completeBlock()
                return@getCurrentRubricScore
            }

            val existing = this.existingRubricScore
            val isEqualToExisting = if (existing == null) {
                false
            } else {
                score == existing.toIntOrNull()
            }
            if (isEqualToExisting) {
                completeBlock()
                return@getCurrentRubricScore
            }

            activity?.runOnUiThread {
                webView.evaluateJavascript("this.enyo.$.app_scroller_assessmentItem.submit()") {
                    val jsonAnswer = kotlinx
                        .serialization
                        .json
                        .Json(from = kotlinx.serialization.json.Json.Default, builderAction = { isLenient = true })
                    val jsonObject = jsonAnswer.decodeFromString<JsonObject>(it)
                    val assessmentItem = this.assessmentItem
                    if (assessmentItem != null) {
                        // Builds a new object with MAXSCORE put first and then every key from the
                        // submitted answer, so the listener gets the score alongside the response.
                        val copiedJsonObject = buildJsonObject {
                            put("MAXSCORE", score)
                            for (key in jsonObject.keys) {
                                val value = jsonObject[key] ?: continue
                                put(key, value)
                            }
                        }
                        listener?.onAnswerDidChange(copiedJsonObject, assessmentItem)
                        completeBlock()
                    }
                    Log.v(LOG_TAG, "Get Answer " + it)
                }
            }
        }
    }

    /**
     * These methods are called by page scripts on a background thread, not the UI thread, which is
     * why their work is posted to the main looper or routed through runOnUiThread.
     */
    inner class QTIJavascriptInterface {
        @JavascriptInterface
        fun qtiReady(message: String) {
            Log.v(LOG_TAG, "QTI Ready: $message")
            isReady = true
            listener?.onQTIReady()
        }

        @JavascriptInterface
        fun qtiAssessmentItemRendered(message: String, width: Int) {
            Log.v(LOG_TAG, "QTI Assessment Item Rendered $message")
            // Waits 50 ms on the main looper before restoring the answer and score and checking
            // the scroll width.
            Handler(Looper.getMainLooper()).postDelayed({
                this@QTIAssessmentItemDetailFragment.existingAnswer?.let {
                    setAnswer(it)
                }
                this@QTIAssessmentItemDetailFragment.existingRubricScore?.let {
                    setRubricScore(it)
                }
                checkScrollWidth()
            }, 50)
        }

        /**
         * Sends the current score and answer to the listener using an empty completion block.
         */
        @JavascriptInterface
        fun rubricChanged(jsonString: String) {
            forceRubricUpdate {}
            Log.v(LOG_TAG, "QTI Rubric Changed - JSON String: $jsonString")
        }

        /**
         * Reads the full answer back from the page rather than using the message text.
         */
        @JavascriptInterface
        fun answerChanged(message: String) {
            Log.v(LOG_TAG, "QTI Answer Changed $message")
            getCurrentAnswer()
        }
    }

    /**
     * Creates the fragment with an empty arguments bundle. The item itself is supplied later
     * through loadQTIItemFor.
     */
    companion object {
        @JvmStatic
        fun newInstance(): QTIAssessmentItemDetailFragment =
            QTIAssessmentItemDetailFragment().apply {
                arguments = Bundle().apply {}
            }
    }
}
