/*
 * Exercises the TEI grader under Robolectric: opening test ID TEI7C3 from MainActivity, moving
 * between items and students, the QTI and Learnosity web views and their JavaScript bridges, save,
 * discard, lock and evidence. It also checks TEIGraderHelper's rules for grading states and
 * existing answers. No page script actually runs. Tests call the bridge objects directly, answer
 * the app's evaluated scripts through the shadow WebView's last callback, then idle the main
 * looper so the app can react. Leaving the QTI item makes the app query the page, so every move
 * away from it is followed by pointsFieldEmpty(). The last two tests load the gradable and
 * classroom through APIClient without any activity.
 */
package com.zalratia.teacher

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.GradingState
import com.zalratia.teacher.models.ItemScoreAnswerChange
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.AssessmentItemsSortState
import com.zalratia.teacher.singletons.ClassroomCallback
import com.zalratia.teacher.singletons.TEIGraderHelper
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TestIDCallback
import com.zalratia.teacher.tei_grader.LearnosityDetailFragment
import com.zalratia.teacher.tei_grader.QTIAssessmentItemDetailFragment
import com.zalratia.teacher.tei_grader.TEIAssessmentItemsListAdapter
import com.zalratia.teacher.tei_grader.TEIBottomNavigationFragment
import com.zalratia.teacher.tei_grader.TEIGradeActivity
import com.zalratia.teacher.tei_grader.TEINavigationFragment
import com.zalratia.teacher.tei_grader.TEIScrollView
import java.io.IOException
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TEIGraderTest {
    @Before
    fun setUp() {
        TestServer.use()
        // answerChanges is shared state keyed by item id, and the grader fills it as answers or
        // scores change. A fresh map here keeps one test's unsaved changes out of the next.
        TEIGraderHelper.answerChanges = mutableMapOf()
    }

    /** Test ID TEI7C3 from the main screen, as the teacher opens it; the grader starts from MainActivity's intent. */
    private fun openGrader(): TEIGradeActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tap does not open the grader directly. MainActivity first looks up the test ID and
        // only then starts TEIGradeActivity.
        main.onTestIdNextTapped("TEI7C3", null)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // The queue is polled until that start appears. Each poll removes one entry, so starts
        // made earlier, such as MainActivity's own requests, are skipped.
        waitUntil { intent = app.nextStartedActivity; intent?.component?.className == TEIGradeActivity::class.java.name }
        // The grader receives the access hash through this extra. The same hash keys
        // TeacherManager.cachedGradables in later tests.
        assertEquals("tei3003hash", intent!!.getStringExtra(TEIGradeActivity.GRADABLE_ACCESS_HASH))
        return Robolectric.buildActivity(TEIGradeActivity::class.java, intent).setup().get()
    }

    private fun TEIGradeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun TEIGradeActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Runs only the work already due on the main looper and does not advance the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun TEIGradeActivity.qtiView() = findViewById<WebView>(R.id.qti_assessment_item_detail_webview)
    /**
     * getJavascriptInterface returns the object the fragment registered under that name, so tests
     * can call the bridge as the page would.
     */
    private fun TEIGradeActivity.qti() = shadowOf(qtiView()).getJavascriptInterface("androidQtiInterface") as QTIAssessmentItemDetailFragment.QTIJavascriptInterface
    private fun TEIGradeActivity.learnosity() = shadowOf(findViewById<WebView>(R.id.learnosity_detail_question_webview))
        .getJavascriptInterface("androidLearnosityInterface") as LearnosityDetailFragment.LearnosityJavascriptInterface
    /**
     * Returns only the most recent script, and answer replies to that script's callback. A test
     * must therefore reply before the app evaluates another script.
     */
    private fun WebView.js() = shadowOf(this).lastEvaluatedJavascript
    /** The page's answer to the last script the app evaluated. */
    private fun WebView.answer(value: String) { shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(value); idle() }
    /** Leaving an item asks the QTI page for its points field first; here it is empty. */
    private fun TEIGradeActivity.pointsFieldEmpty() = qtiView().answer("\"\"")
    /**
     * Save and discard are checked together because the tests expect them to turn on and off as a
     * pair.
     */
    private fun TEIGradeActivity.saveEnabled() = findViewById<Button>(R.id.save_changes_button).isEnabled &&
        findViewById<Button>(R.id.discard_button).isEnabled
    private fun TEIGradeActivity.badgeShown() = findViewById<View>(R.id.teinav_reload_badge).visibility == View.VISIBLE

    /** Clicks the row that shows [text] in the first list under [root] that has one. */
    private fun clickRow(root: View, text: String) {
        // all() flattens a view tree into a list, with the root first and its descendants
        // depth-first.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        for (list in all(root).filterIsInstance<RecyclerView>()) {
            // A RecyclerView has children only after a layout pass, so each list is measured and
            // laid out at a fixed 1000 by 2000 before its rows are read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 2000)
            // Only the rows laid out within that height are searched. A list without a matching
            // row is skipped and the next one is tried.
            val row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { r -> all(r).any { it is TextView && it.text.toString() == text } } ?: continue
            row.performClick(); idle(); return
        }
        throw AssertionError("no row $text")
    }

    /** Eve (first by name) answers the QTI item: the page reports the change, the app asks it for the answer. */
    private fun TEIGradeActivity.answerQti() {
        // The page first reports that it is ready and then reports a change. The app answers by
        // evaluating the submit script.
        qti().qtiReady("ready"); idle()
        qti().answerChanged("changed"); idle()
        assertEquals("this.enyo.$.app_scroller_assessmentItem.submit()", qtiView().js())
        // The JSON returned as the script's result becomes Eve's response to the item, with SCORE
        // 1.
        qtiView().answer("{\"RESPONSE\": \"ChoiceB\", \"SCORE\": 1}")
    }

    @Test
    fun opensOnFirstStudentAndItemWithNavigation() {
        val a = openGrader()
        // The grader opens on the first student and item 1 of 2. The six views are read in the
        // listed order.
        assertEquals("Molecules Online Check", a.text(R.id.toolbar_custom_title_text_view))
        assertEquals(listOf("MS-PS1-1", "1 point", "Item 1", "1 of 2", "Park, Eve", "0 / 1"), listOf(
            R.id.assessment_item_navigation_objective_text_view, R.id.assessment_item_navigation_points_text_view,
            R.id.assessment_item_navigation_number_text_view, R.id.assessment_item_navigation_location_text_view,
            R.id.teinav_student_name_text_view, R.id.assessment_item_navigation_score_text_view).map { a.text(it) })
        // Previous is disabled at the first item, and save stays off while there are no changes.
        assertFalse(a.findViewById<View>(R.id.previous_assessment_item_button).isEnabled)
        assertFalse(a.saveEnabled())

        a.click(R.id.next_assessment_item_button)
        // Leaving item 1 queries the QTI points field. The reply lets the move to item 2 complete.
        a.pointsFieldEmpty()
        assertEquals("Item 2", a.text(R.id.assessment_item_navigation_number_text_view))
        assertEquals("2 of 2", a.text(R.id.assessment_item_navigation_location_text_view))
        assertEquals("4 points", a.text(R.id.assessment_item_navigation_points_text_view))
        // Item 2 has no score yet, so it shows NEEDS GRADING. Next is disabled at the last item.
        assertEquals("NEEDS GRADING", a.text(R.id.assessment_item_navigation_score_text_view))
        assertFalse(a.findViewById<View>(R.id.next_assessment_item_button).isEnabled)
        // Item 2 is not a QTI item, so the QTI fragment's view is GONE.
        assertEquals(View.GONE, a.supportFragmentManager.findFragmentById(R.id.qti_detail_fragment)!!.requireView().visibility)
        a.click(R.id.previous_assessment_item_button)
        a.pointsFieldEmpty()
        assertEquals("Item 1", a.text(R.id.assessment_item_navigation_number_text_view))

        a.click(R.id.assessment_items_button)
        assertTrue(a.assessmentItemsDrawerIsOpen())
        a.click(R.id.teigrader_student_list_button)
        assertTrue(a.studentDrawerIsOpen())
    }

    @Test
    fun itemDrawerSortsAndSelectsAndStudentDrawerSelects() {
        val a = openGrader()
        val items = a.assessmentItemsContainer!!
        // Reversing the cached list after the grader opened checks that the ordering follows the
        // items' sequence and not their stored position.
        TeacherManager.cachedGradables["tei3003hash"]!!.assessments[0].assessmentItems.reverse() // stored out of sequence
        a.click(R.id.assessment_items_button)
        a.click(R.id.assessment_items_list_sort_layout)
        clickRow(items.findViewById(R.id.assessment_items_list_bottom_container), "Needs Grading")
        assertEquals("Needs Grading", a.text(R.id.assessment_items_list_sort_text_view))
        // The location counts within the chosen sort, so the same current item goes from 1 of 2 to
        // 2 of 2.
        assertEquals("2 of 2", a.text(R.id.assessment_item_navigation_location_text_view)) // Item 1, in stored order
        a.click(R.id.assessment_items_list_sort_layout)
        clickRow(items.findViewById(R.id.assessment_items_list_bottom_container), "Numeric Order")
        assertEquals("Numeric Order", a.text(R.id.assessment_items_list_sort_text_view))

        // Picking a row by its text jumps to that item. Item 1 is being left, so the QTI points
        // query must be answered.
        clickRow(items.findViewById(R.id.teigrader_assessment_items_recyclerview), "Explain a molecule")
        a.pointsFieldEmpty()
        assertEquals("Item 2", a.text(R.id.assessment_item_navigation_number_text_view))

        a.click(R.id.teigrader_student_list_button)
        clickRow(a.studentDrawerContainer!!, "Wu, Dan")
        assertEquals("Wu, Dan", a.text(R.id.teinav_student_name_text_view))
        // Dan's item 2 already has a score, shown as points over the item's maximum of 4.
        assertEquals("2 / 4", a.text(R.id.assessment_item_navigation_score_text_view))
    }

    @Test
    fun qtiItemLoadsReportsChangesAndRubricPoints() {
        val a = openGrader()
        // The QTI item loads a bundled asset page with the item name in the query string.
        assertEquals("file:///android_asset/qti/www/index.html?item=item", shadowOf(a.qtiView()).lastLoadedUrl)
        a.qti().qtiReady("ready"); idle()
        // After the ready call, the app hands the item document to the page as a single Base64
        // string. The regex pulls that string out of the script, and the decoded document must
        // contain identifier="q601".
        val load = Regex("this\\.enyo\\.\\$\\.app\\.loadBase64Doc\\(\"(.*)\", true\\)").matchEntire(a.qtiView().js())!!
        assertTrue(String(Base64.decode(load.groupValues[1], Base64.DEFAULT)).contains("identifier=\"q601\""))

        a.answerQti()
        assertTrue(a.badgeShown())
        assertTrue(a.saveEnabled())
        assertEquals("Discard 1 change", a.text(R.id.discard_button))

        Thread { a.qti().rubricChanged("{}") }.apply { start(); join() } // bridge calls come on another thread
        assertFalse(a.qtiView().js().contains("itemAnswer_points")) // the web view is asked on the UI thread
        idle()
        assertTrue(a.qtiView().js().contains("app_scroller_assessmentItem_itemAnswer_points\").value"))
        // Two replies in order: first the points field value "1", then the item's response.
        // Together they give the stored change its score of 1.
        a.qtiView().answer("\"1\"")
        a.qtiView().answer("{\"RESPONSE\": \"ChoiceB\"}")
        // The change is keyed by the QTI item's id, 5011.
        assertEquals(1, TEIGraderHelper.answerChanges["5011"]!!.score)
    }

    @Test
    fun learnosityItemServedAndReportsChanges() {
        val a = openGrader()
        a.click(R.id.next_assessment_item_button)
        a.pointsFieldEmpty()
        val question = shadowOf(a.findViewById<WebView>(R.id.learnosity_detail_question_webview)).lastLoadedUrl
        // The question and answer web views load two separate pages from localhost:5000.
        assertEquals("http://localhost:5000/question", question)
        assertEquals("http://localhost:5000/answer", shadowOf(a.findViewById<WebView>(R.id.learnosity_detail_answer_webview)).lastLoadedUrl)
        // Reading the pages back checks the question text and the stored answer, and that isAnswer
        // is false on the question page and true on the answer page.
        val page = URL(question).readText()
        assertTrue(page.contains("Explain how atoms combine") && page.contains("Atoms stick together.") && page.contains("isAnswer = false"))
        assertTrue(URL("http://localhost:5000/answer").readText().contains("isAnswer = true"))

        // Once the question page reports ready, the rubric container is shown.
        a.learnosity().learnosityReady("question"); idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.learnosity_rubric_container).visibility)
        a.learnosity().answerChanged("{\"RESPONSE\": {\"value\": \"Carbon bonds.\", \"type\": \"string\"}}"); idle()
        assertTrue(a.badgeShown())
        assertTrue(a.saveEnabled())
        // Typing in the rubric field sets the change's score directly. No save is needed for
        // answerChanges to hold it.
        a.findViewById<EditText>(R.id.learnosity_rubric_edit_text).setText("3"); idle()
        val change = TEIGraderHelper.answerChanges["5012"]!!
        assertEquals(3, change.score)
        assertTrue(change.responseString!!.contains("Carbon bonds."))
    }

    @Test
    fun rowsRubricBottomBarAndNavigationHoldForOddItems() {
        val a = openGrader()
        val g = TeacherManager.cachedGradables["tei3003hash"]!!
        // a row holder that showed Eve's scored item, recycled for the item that needs grading
        val list = a.findViewById<RecyclerView>(R.id.teigrader_assessment_items_recyclerview)
        val adapter = list.adapter as TEIAssessmentItemsListAdapter
        val holder = adapter.onCreateViewHolder(list, 0)
        // The holder is bound to row 0 and then to row 1. The mastery view must end up VISIBLE for
        // row 1, whatever row 0 left behind.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.assessment_item_row_mastery_view).visibility)
        // the rubric page reports its height by script
        assertTrue(a.findViewById<WebView>(R.id.learnosity_rubric_webview).settings.javaScriptEnabled)
        // a bottom bar attached but without its view yet
        val bar = TEIBottomNavigationFragment()
        // setMaxLifecycle CREATED stops the fragment from creating its view. setButtonsEnabled
        // must not fail in that state.
        a.supportFragmentManager.beginTransaction().add(bar, "bar").setMaxLifecycle(bar, Lifecycle.State.CREATED).commitNow()
        bar.setButtonsEnabled(true, 1)
        // an item without QTI options is reported, not silently skipped
        (a.supportFragmentManager.findFragmentById(R.id.qti_detail_fragment) as QTIAssessmentItemDetailFragment).loadQTIItemFor(AssessmentItem(), null, null)
        idle()
        assertTrue(visibleTexts(a).contains("There was an error loading the question. Please try again."))
        // an item that is not in the list: previous has nowhere to go
        val nav = a.supportFragmentManager.findFragmentById(R.id.teigrader_nav_fragment) as TEINavigationFragment
        nav.update(AssessmentItem(), g.sortedStudents[0], g, AssessmentItemsSortState.NumericOrder)
        a.click(R.id.previous_assessment_item_button)
        // The item is not in the list, so the location reads 0 of 2 after previous is tapped.
        assertEquals("0 of 2", a.text(R.id.assessment_item_navigation_location_text_view))
    }

    @Test
    fun saveStoresAnswersAndStubGradesThem() {
        val a = openGrader()
        // Both items get changes: Eve's QTI answer with score 1, and the Learnosity answer with
        // rubric score 3.
        a.answerQti()
        a.click(R.id.next_assessment_item_button)
        a.pointsFieldEmpty()
        a.learnosity().learnosityReady("question"); idle()
        a.learnosity().answerChanged("{\"RESPONSE\": \"Carbon bonds.\"}")
        a.findViewById<EditText>(R.id.learnosity_rubric_edit_text).setText("3"); idle()

        // Saving also leaves the QTI item, so its points query is answered. The wait ends once the
        // map is empty and the score view shows 3 / 4.
        a.click(R.id.save_changes_button)
        a.pointsFieldEmpty()
        waitUntil { TEIGraderHelper.answerChanges.isEmpty() && a.text(R.id.assessment_item_navigation_score_text_view) == "3 / 4" }
        // single() requires exactly one score row for assessment 3003 and student 912. Its value 4
        // matches the 1 and 3 just saved.
        val score = TestServer.server.table("scores").map { it.asJsonObject }
            .single { it["assessment_id"].asLong == 3003L && it["student_id"].asLong == 912L }
        assertEquals(4, score["value"].asInt)
        assertFalse(a.badgeShown())
        assertFalse(a.saveEnabled())
    }

    @Test
    fun discardAsksThenDropsChanges() {
        val a = openGrader()
        a.answerQti()
        // Discard asks first. The dialog's message counts the unsaved changes and names the
        // student.
        a.click(R.id.discard_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("1 unsaved changes for Park, Eve"))
        // The negative button keeps the change, so the badge is still shown.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(a.badgeShown())
        a.click(R.id.discard_button)
        // The positive button drops every change and turns the badge and both buttons off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(TEIGraderHelper.answerChanges.isEmpty())
        assertFalse(a.badgeShown())
        assertFalse(a.saveEnabled())
    }

    @Test
    fun switchingStudentWithChangesAsksFirst() {
        val a = openGrader()
        a.answerQti()
        // With an unsaved change, picking another student does not switch right away. The name
        // stays on Eve until the dialog's positive button is pressed, which switches and drops the
        // changes.
        a.click(R.id.teigrader_student_list_button)
        clickRow(a.studentDrawerContainer!!, "Wu, Dan")
        assertEquals("Park, Eve", a.text(R.id.teinav_student_name_text_view))
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Wu, Dan", a.text(R.id.teinav_student_name_text_view))
        assertTrue(TEIGraderHelper.answerChanges.isEmpty())
    }

    @Test
    fun lockStopsScrollingAndSwapsIcon() {
        val a = openGrader()
        val scroll = a.findViewById<TEIScrollView>(R.id.learnosity_detail_scroll_view)
        val lock = a.findViewById<android.widget.ImageButton>(R.id.teigrader_lock_button)
        // Each tap toggles both the scroll view's isScrollable and the button's icon, checked by
        // the drawable's resource id.
        a.click(R.id.teigrader_lock_button)
        assertFalse(scroll.isScrollable)
        assertEquals(R.drawable.ic_lock, shadowOf(lock.drawable).createdFromResId)
        a.click(R.id.teigrader_lock_button)
        assertTrue(scroll.isScrollable)
        assertEquals(R.drawable.ic_unlock, shadowOf(lock.drawable).createdFromResId)
    }

    @Test
    fun evidenceSheetOpensForStudent() {
        val a = openGrader()
        // The evidence button opens a dialog for the current student and assessment.
        a.click(R.id.evidence_button)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("Park, Eve", sheet.findViewById<TextView>(R.id.student_name_text_view).text.toString())
        assertEquals("Molecules Online Check", sheet.findViewById<TextView>(R.id.assessment_title_text_view).text.toString())
    }

    // ---- rules the grader rests on ----

    private fun loadGradable(): Gradable {
        signIn()
        var gradable: Gradable? = null
        var classroom: Classroom? = null
        // Both requests complete asynchronously, and their callbacks fill the locals. onFailure
        // rethrows the IOException.
        APIClient.getAssessmentFromAccessHash("tei3003hash", object : TestIDCallback {
            override fun onSuccess(gradable1: Gradable, jsonString: String, call: Call) { gradable = gradable1 }
            override fun onFailure(e: IOException, call: Call) = throw e
        })
        APIClient.getClassroom(56, object : ClassroomCallback {
            override fun onSuccess(classroom1: Classroom, jsonString: String, call: Call) { classroom = classroom1 }
            override fun onFailure(e: IOException, call: Call) = throw e
        })
        // waitUntil polls until both callbacks have arrived, whatever order they come in.
        waitUntil { gradable != null && classroom != null }
        // The classroom is fetched separately and attached to the gradable only after both have
        // arrived.
        return gradable!!.also { it.classroom = classroom }
    }

    /**
     * single() fails unless exactly one student has that display name.
     */
    private fun Gradable.student(name: String) = sortedStudents.single { it.displayName() == name }

    @Test
    fun gradingStatesAndItemOrderFollowSequence() {
        val g = loadGradable()
        // stored out of order: numeric order and the progress answers still follow the sequence
        g.assessments[0].assessmentItems.reverse()
        val (qti, learnosity) = g.getAllAssessmentItems(AssessmentItemsSortState.NumericOrder)
        assertEquals(listOf("5011", "5012"), listOf(qti.id, learnosity.id))
        val eve = g.student("Park, Eve")
        val dan = g.student("Wu, Dan")
        // A student id that is absent from the gradable, so its item state must be NotScored.
        val nobody = Student().apply { id = 999 }
        // Eve has a score on the QTI item but her Learnosity answer needs grading. Dan's
        // Learnosity item is scored.
        assertEquals(listOf(GradingState.Scored, GradingState.NeedsGrading, GradingState.Scored, GradingState.NotScored), listOf(
            TEIGraderHelper.getItemGradingState(g, eve, qti), TEIGraderHelper.getItemGradingState(g, eve, learnosity),
            TEIGraderHelper.getItemGradingState(g, dan, learnosity), TEIGraderHelper.getItemGradingState(g, nobody, qti)))
        assertEquals(2, TEIGraderHelper.getItemScoreFor(dan, learnosity, g)!!.points)
        // A null student yields a null item score.
        assertNull(TEIGraderHelper.getItemScoreFor(null, learnosity, g))
    }

    @Test
    fun existingAnswerAndScorePreferUnsavedChanges() {
        val g = loadGradable()
        val (qti, learnosity) = g.getAllAssessmentItems(AssessmentItemsSortState.NumericOrder)
        val eve = g.student("Park, Eve")
        val dan = g.student("Wu, Dan")
        // With no changes, the stored values come back. Eve's QTI answer is a JSON string with
        // score 0, and her ungraded Learnosity item has no score.
        assertEquals("\"ChoiceA\"", TEIGraderHelper.getExistingAnswerFor(g, eve, qti))
        assertEquals(0, TEIGraderHelper.getExistingScoreFor(g, eve, qti))
        assertNull(TEIGraderHelper.getExistingScoreFor(g, eve, learnosity))
        assertTrue(TEIGraderHelper.getExistingAnswerFor(g, dan, learnosity)!!.contains("Carbon shares electrons"))
        assertEquals(2, TEIGraderHelper.getExistingScoreFor(g, dan, learnosity))
        // The change is keyed only by item id 5012. It takes precedence over Dan's stored answer
        // and his score of 2.
        TEIGraderHelper.answerChanges["5012"] = ItemScoreAnswerChange("\"New\"", 3, learnosity)
        assertEquals("\"New\"", TEIGraderHelper.getExistingAnswerFor(g, dan, learnosity))
        assertEquals(3, TEIGraderHelper.getExistingScoreFor(g, dan, learnosity))
    }
}
