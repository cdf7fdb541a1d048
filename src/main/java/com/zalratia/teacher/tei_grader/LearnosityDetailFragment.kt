/*
 * Shows one assessment item in web views and reports grading input back to the host. load resets
 * the views, asks LearnosityHelper to serve the item on a local port, and then points the question
 * and answer web views at that server; if the server fails to start, the error view is shown
 * instead. Pages call back through two JavaScript bridges that mark the item ready, resize web
 * views and forward changed answers, while the rubric field forwards typed integer scores. The
 * learnosityIsReady flag is cleared by each load and set by any ready message, and it gates both
 * answer and score callbacks. Bridge calls arrive on a background thread, so view work is posted
 * with runOnUiThread.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.zalratia.teacher.R
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.LearnosityOptions
import com.zalratia.teacher.singletons.LearnosityHelper
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.toDp
import com.zalratia.teacher.utilities.toPixels

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Fragment that shows Learnosity Question, Answer, and/or Rubric
 * Use the [LearnosityDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LearnosityDetailFragment : Fragment() {

    // Assessment data object
    private lateinit var assessmentItem: AssessmentItem
    // listener
    private var listener: OnLearnosityDetailFragmentInteraction? = null

    private var forceLandscape = false

    /**
     * Locked means scrolling is turned off on scrollView; the property keeps no state of its own,
     * so it reads as false again whenever scrollView is made scrollable elsewhere.
     */
    var isLocked: Boolean
        get() = !scrollView.isScrollable
        set(locked) { scrollView.isScrollable = !locked }

    // passages web view
    private lateinit var passagesLayout: LinearLayout
    // question web view
    private lateinit var questionWebView: WebView
    // answer web view
    private lateinit var answerWebView: WebView
    // scroll view
    private lateinit var scrollView: TEIScrollView
    // rubric web view
    private lateinit var rubricWebView: WebView
    // rubric edit text
    private lateinit var rubricEditText: EditText
    // correct answer container
    private lateinit var answerContainer: LinearLayout
    // rubric container
    private lateinit var rubricContainer: LinearLayout
    // error view
    private lateinit var errorView: FrameLayout
    // rotate card
    private lateinit var rotateCard: RelativeLayout

    /**
     * Cleared by load and set by learnosityReady; until it is true, answer changes and rubric
     * edits are not forwarded, so text restored by load does not count as a teacher's edit.
     */
    private var learnosityIsReady = false

    // --- Inflation --- //

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_learnosity_detail, container, false)

        // Every lateinit view is bound here, so load and the bridges must not run before
        // onCreateView has returned.
        this.passagesLayout = view.findViewById(R.id.learnosity_feature_layout)
        this.questionWebView = view.findViewById(R.id.learnosity_detail_question_webview)
        this.answerWebView = view.findViewById(R.id.learnosity_detail_answer_webview)
        this.scrollView = view.findViewById(R.id.learnosity_detail_scroll_view)
        this.answerContainer = view.findViewById(R.id.learnosity_correct_answer_container)
        this.rubricContainer = view.findViewById(R.id.learnosity_rubric_container)
        this.errorView = view.findViewById(R.id.learnosity_detail_error_view)
        this.rotateCard = view.findViewById(R.id.rotate_card)

        // Binds rubricEditText and rubricWebView, which load later uses to reset heights and fill
        // the rubric.
        this.setupRubricContainer(view)

        // The rubric web view only gets the rubric bridge and JavaScript, not these settings.
        this.setupWebView(this.questionWebView)
        this.setupWebView(this.answerWebView)

        this.scrollView.isNestedScrollingEnabled = true

        return view
    }

    /**
     * If the host does not implement the callback interface, listener stays null and all callbacks
     * are silently dropped through the safe calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnLearnosityDetailFragmentInteraction) {
            listener = context
        }
    }

    // Passage WebView

    private fun setupPassageWebView() {
        // The layout is hidden and emptied first, so each call rebuilds the passage web views
        // rather than adding to the earlier ones.
        this.passagesLayout.visibility = View.INVISIBLE
        this.passagesLayout.removeAllViewsInLayout()

        // Only reached from updateUI after it finds passages in teiOptions, so the non-null
        // assertion holds on that path.
        val options = this.assessmentItem.teiOptions!!
        val passages = options.passages

        for (passage in passages) {
            // Each passage is a JSON map; a missing path key or a JSON null path ends the whole
            // method rather than skipping just that passage.
            val path = passage["path"] ?: return
            val pathString = Json.decodeFromJsonElement<String?>(path) ?: return

            val webView = WebView(requireContext())
            this.passagesLayout.addView(webView)
            this.setupWebView(webView)
            webView.loadUrl(pathString)

            // Replaces the plain client that setupWebView installed, so that the page height can
            // be measured once loading has finished.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The script returns the page height as a string, for example "850";
                    // toIntOrNull gives 850, which toPixels converts before it becomes the layout
                    // height. A non-numeric result leaves the height unchanged.
                    webView.evaluateJavascript("document.scrollingElement.scrollHeight") {
                        val height = it.toIntOrNull() ?: return@evaluateJavascript
                        val params = webView.layoutParams
                        params.width = FrameLayout.LayoutParams.MATCH_PARENT
                        params.height = height.toPixels()
                        webView.layoutParams = params
                        webView.visibility = View.VISIBLE
                    }
                }
            }
        }

        this.passagesLayout.visibility = View.VISIBLE
    }

    // Rubric UI

    private fun setupRubricContainer(view: View) {
        this.rubricEditText = view.findViewById(R.id.learnosity_rubric_edit_text)
        // Only text that parses as an integer is forwarded: "7" sends 7, while "" or "7a" send
        // nothing.
        this.rubricEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (!learnosityIsReady) { return }
                val intValue = s.toString().toIntOrNull() ?: return
                listener?.onLearnosityRubricScoreDidChange(intValue, assessmentItem)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })

        this.rubricWebView = view.findViewById(R.id.learnosity_rubric_webview)
        // The rubric page reports its content height through the bridge by script.
        this.rubricWebView.settings.javaScriptEnabled = true

        // The rubric page gets its own bridge under a separate name, and that bridge can only
        // report a resize.
        this.rubricWebView.addJavascriptInterface(
            LearnosityRubricJavascriptInterface(),
            "androidLearnosityRubricInterface"
        )
    }

    // Web View Setup

    fun setupWebView(webView: WebView) {
        // activate setting so learnosity can communicate through the web views
        webView.settings.javaScriptEnabled = true
        // Fresh clients replace any clients set before, which is why setupPassageWebView installs
        // its measuring client after this call.
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()

        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.isNestedScrollingEnabled = true

        // Each web view gets its own bridge instance, but every instance writes to the same
        // fragment fields.
        webView.addJavascriptInterface(
            LearnosityJavascriptInterface(),
            "androidLearnosityInterface"
        )
    }

    // --- Setup --- //

    fun load(assessmentItem: AssessmentItem, existingAnswer: String?, rubricScore: Int?) {
        // State from the previous item is cleared before anything new loads, so stale ready
        // messages cannot pass the readiness gate.
        this.forceLandscape = false
        this.learnosityIsReady = false
        this.updateUI(true, false)

        // Shrinking the web views to a height of 1 keeps the previous item's content height from
        // showing while the new pages load; the bridges later set the real heights.
        this.updateWebViewHeight(this.questionWebView, 1)
        this.updateWebViewHeight(this.answerWebView, 1)
        this.updateWebViewHeight(this.rubricWebView, 1)

        // Must be set before the server callback and before fillRubricContainer, because both read
        // the lateinit assessmentItem.
        this.assessmentItem = assessmentItem
        val portToUse = 5000
        // On success, both web views load from localhost on portToUse; on failure, updateUI(false,
        // true) hides the content and shows errorView.
        LearnosityHelper.loadWebserverFor(
            assessmentItem = assessmentItem,
            existingAnswer = existingAnswer,
            port = portToUse,
        ) {success ->
            if (success) this.loadWebViewUrls(portToUse)
            else this.updateUI(false, true)
        }
        // Runs right after the server is asked to start, without waiting for it, because the
        // rubric HTML is loaded directly from the options.
        this.fillRubricContainer(rubricScore)
    }

    /**
     * Called from the bridge thread, so the script is run on the UI thread. For example, a wrapper
     * scrollWidth of 620 against a web view width of 400 from toDp shows rotateCard, while 380
     * hides it.
     */
    private fun getInputWrapperWidth() {
        this.activity?.runOnUiThread {
            this.questionWebView.evaluateJavascript("document" +
                    ".getElementsByClassName(\"lrn_response_input_wrapper\")[0]" +
                    ".scrollWidth") {message ->
                val intValue = message.toIntOrNull() ?: return@evaluateJavascript
                val dpWebViewWidth = this.questionWebView.width.toDp()
                this.rotateCard.visibility = if (intValue > dpWebViewWidth) View.VISIBLE else View.GONE
            }
        }
    }

    private fun fillRubricContainer(rubricScore: Int?) {
        // A null score clears the field; the readiness gate stops this text change from reaching
        // the listener.
        this.rubricEditText.setText(rubricScore?.toString() ?: "", TextView.BufferType.EDITABLE)
        // Items whose options are not LearnosityOptions keep no rubric page, and the rubric height
        // stays at the 1 set by load.
        val options = this.assessmentItem.teiOptions as? LearnosityOptions ?: return
        this.rubricWebView.loadDataWithBaseURL(null, options.getRubricString(), "text/html", "utf-8", null)
        // 300 is a starting height until the rubric page reports its own height through
        // learnosityRubricDidResize.
        this.updateWebViewHeight(this.rubricWebView, 300)
    }

    private fun loadWebViewUrls(port: Int) {
        this.activity?.runOnUiThread {
            // The paths /question and /answer select which page each web view shows from the same
            // local server.
            this.questionWebView.loadUrl("http://localhost:$port/question")
            this.answerWebView.loadUrl("http://localhost:$port/answer")
        }
    }

    // State //

    fun finishEditing(completeBlock: () -> Unit) {
        // Clearing focus on both inputs comes before completeBlock, which is then called
        // synchronously.
        this.questionWebView.clearFocus()
        this.rubricEditText.clearFocus()

        completeBlock()
    }

    // UI
    private fun updateUI(isLoading: Boolean, isError: Boolean) {
        // The loading branch runs on the caller's thread and leaves errorView as it was; load
        // calls it on the path that comes from the UI.
        if (isLoading) {
            this.passagesLayout.visibility = View.INVISIBLE
            this.scrollView.visibility = View.INVISIBLE
            return
        }

        this.activity?.runOnUiThread {
            this.scrollView.visibility = if (isError) View.GONE else View.VISIBLE
            this.errorView.visibility = if (isError) View.VISIBLE else View.GONE

            // Items with no options or no passages count as having none, and then the passage
            // layout is collapsed.
            val assessmentPassages = this.assessmentItem.teiOptions?.passages ?: listOf()
            val hasPassages = assessmentPassages.isNotEmpty()
            this.passagesLayout.visibility = if (hasPassages) View.VISIBLE else View.GONE
            if (hasPassages) this.setupPassageWebView()

            // Only LearnosityOptions can switch between the answer and rubric containers; for
            // other options, both keep their current visibility.
            val options = this.assessmentItem.teiOptions as? LearnosityOptions ?: return@runOnUiThread
            val isRubric = options.isRubric
            this.answerContainer.visibility = if (isRubric) View.GONE else View.VISIBLE
            this.rubricContainer.visibility = if (isRubric) View.VISIBLE else View.GONE
        }
    }

    private fun updateWebViewHeight(webView: WebView, newHeight: Int) {
        // Posted to the UI thread because the resize bridges call this from a background thread.
        this.activity?.runOnUiThread {
            val layoutParams = webView.layoutParams
            layoutParams.height = newHeight.toPixels()
            webView.layoutParams = layoutParams
        }
    }

    // -- Interface -- //

    inner class LearnosityJavascriptInterface {
        @JavascriptInterface
        fun learnosityReady(message: String) {
            // Any page's ready message, question or answer, opens the gate and shows the content;
            // each call also rebuilds the passages through updateUI.
            learnosityIsReady = true
            updateUI(false, false)
            // Only the question page holds the response input, so the width check runs only when
            // the message is "question".
            if (message == "question") this@LearnosityDetailFragment.getInputWrapperWidth()
            Log.v(this@LearnosityJavascriptInterface.LOG_TAG, message)
        }

        @JavascriptInterface
        fun learnosityError(message: String) {
            Log.v(this@LearnosityJavascriptInterface.LOG_TAG, message)
        }

        @JavascriptInterface
        fun learnosityDidResize(height: Int, width: Int, isAnswerWebView: Boolean) {
            // The page's own flag picks which web view to resize; width is received but not used.
            when {
                isAnswerWebView -> updateWebViewHeight(answerWebView, height)
                !isAnswerWebView -> updateWebViewHeight(questionWebView, height)
            }
            Log.v(this@LearnosityJavascriptInterface.LOG_TAG, "New Height: $height")
        }

        @JavascriptInterface
        fun answerChanged(jsonString: String) {
            // The decoded answer is sent together with the current rubric score, which is null
            // when the field is empty or not an integer.
            if (!learnosityIsReady) { return }

            // Text that is not a JSON object makes decodeFromString throw here, before the
            // listener is called.
            val jsonObject = Json.decodeFromString<JsonObject>(jsonString)
            listener?.onLearnosityAnswerDidChange(
                jsonObject,
                this@LearnosityDetailFragment.rubricEditText.text.toString().toIntOrNull(),
                assessmentItem)

            Log.v(this@LearnosityJavascriptInterface.LOG_TAG, jsonString)
        }
    }

    /**
     * Its only job is to resize the rubric web view to the height the rubric page reports.
     */
    inner class LearnosityRubricJavascriptInterface {
        @JavascriptInterface
        fun learnosityRubricDidResize(height: Int) {
            updateWebViewHeight(rubricWebView, height)
            Log.v(this@LearnosityRubricJavascriptInterface.LOG_TAG, "New Height: $height")
        }
    }

    // ---------- Callback Interaction Interface ----------

    interface OnLearnosityDetailFragmentInteraction {
        /**
         * Receives the decoded answer along with the item it belongs to, so the host can tell
         * which item changed.
         */
        fun onLearnosityAnswerDidChange(
            jsonObject: JsonObject,
            rubricScore: Int?,
            assessmentItem: AssessmentItem
        )
        /**
         * Called only for integer text typed after the item is ready.
         */
        fun onLearnosityRubricScoreDidChange(
            score: Int,
            assessmentItem: AssessmentItem
        )

        fun onLearnosityDetailError(error: LearnosityAssessmentItemDetailError)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            LearnosityDetailFragment().apply {
                // The arguments bundle is empty; all item data arrives later through load.
                arguments = Bundle().apply { }
            }
    }
}
