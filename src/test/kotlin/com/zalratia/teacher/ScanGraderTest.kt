/*
 * Drives GradeActivity, the bubble-sheet grader, from MainActivity's Test ID screen and checks its
 * pager pages, drawer, dialogs and the server's scores table for assessment 3001. Scanner events
 * are injected by passing js-frame: URLs to the scanner web view's client, and command calls go
 * through the web view's registered JavaScript interface by reflection. Activities the grader
 * starts for a result, such as validation and answer editing, are built by forResult from the
 * recorded request, driven by the test, and their result is handed back with receiveResult before
 * the main looper runs on. Helpers read the current pager page, its student and score, and the
 * saved answers of one student.
 */
package com.zalratia.teacher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obdera.sdk.GCWebView
import com.obdera.sdk.ReportActivity
import com.zalratia.teacher.edit_answers.EditAnswersActivity
import com.zalratia.teacher.edit_answers.ValidateObdeRaActivity
import com.zalratia.teacher.edit_answers.ValidateObdeRaFragment
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.GraderFragment
import com.zalratia.teacher.grader.MCObdeRaWebView
import com.zalratia.teacher.grader.StudentDetailsFragment
import com.zalratia.teacher.grader.StudentDrawerFragment
import com.zalratia.teacher.grader.StudentPageAdapter
import com.zalratia.teacher.grader.StudentRowHolder
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ObdeRaResult
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.singletons.TeacherManager
import java.net.URLEncoder
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Issue 7: the bubble-sheet grader, driven as the scanner page and the teacher drive it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ScanGraderTest {
    @Before
    fun setUp() {
        // Runs before each test, ahead of the sign-in in openGrader, so all requests go to the
        // server it prepares.
        TestServer.use()
    }

    private fun idle(a: Activity? = null) {
        shadowOf(Looper.getMainLooper()).idle()
        // Requesting layout between two idles makes the second idle run a layout pass over views
        // the first one added, so isShown and the pager pages reflect them.
        a?.window?.decorView?.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : Activity> started(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // Pops started intents until one names the wanted class. Earlier intents are dropped from
        // the queue, and waitUntil repeats while none has arrived.
        waitUntil { intent = app.nextStartedActivity; intent?.component?.className == type.name }
        // The activity is built from the recorded intent so that its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Test ID screen of the main activity: type the id, tap Next. */
    private fun openGrader(): GradeActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The handler is called directly to show the Test ID screen, where the test ID MCQ7A1 is
        // typed next.
        main.onNavigationItemSelected(main.navView!!.menu.findItem(R.id.nav_test_id))
        idle()
        main.findViewById<EditText>(R.id.test_id_edit_text)!!.setText("MCQ7A1")
        main.findViewById<View>(R.id.test_id_next_button)!!.performClick()
        // idle(it) lets the grader's pager, drawer and scanner settle before tests read them.
        return started(GradeActivity::class.java).also { idle(it) }
    }

    /**
     * Only views currently shown count, so hidden pages and collapsed sections contribute no
     * texts.
     */
    private fun texts(root: View) = views(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
    private fun tapText(root: View, text: String) {
        // Unlike texts, this match ignores visibility and takes the first TextView with exactly
        // this text.
        var v: View = views(root, TextView::class.java).first { it.text == text }
        // Climbs to the nearest ancestor with a click listener; climbing past the top of the tree
        // makes the cast to View fail.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
    private fun bubble(root: View, question: String, option: String) =
        views(views(root, TextView::class.java).first { it.text == question }.parent as View, AnswerBubble::class.java).first { it.textView.text == option }.performClick()

    private fun grader(a: GradeActivity) = a.supportFragmentManager.findFragmentById(R.id.grader_grader_fragment) as GraderFragment
    /**
     * The shown page is the adapter's item at the pager's current position, cast to
     * StudentDetailsFragment.
     */
    private fun page(a: GradeActivity) = a.findViewById<ViewPager>(R.id.grader_view_pager)!!.let { (it.adapter as StudentPageAdapter).getItem(it.currentItem) as StudentDetailsFragment }
    private fun shownStudent(a: GradeActivity) = page(a).student!!.displayName()
    private fun shownScore(a: GradeActivity) = page(a).view!!.findViewById<TextView>(R.id.student_info_score_text_view).text.toString()

    /**
     * When there are several scanner web views, the last one that views returns is used.
     */
    private fun scanner(a: GradeActivity) = views(a.window.decorView, MCObdeRaWebView::class.java).last()
    /** The page reports to the app by navigating to js-frame: URLs (web views run no scripts here). */
    private fun pageNavigates(a: GradeActivity, method: String, json: String) {
        val web = scanner(a)
        // For scanComplete with {"obdera_id":1001,...}, the URL is js-frame:scanComplete: followed
        // by the URL-encoded JSON, passed straight to the client's shouldOverrideUrlLoading.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "js-frame:$method:" + URLEncoder.encode(json, "UTF-8"))
        idle(a)
    }

    /**
     * Reads only assessment 3001 and returns null when the student has no score.
     */
    private fun score(studentId: Long) = TestServer.server.table("scores").map { it.asJsonObject }
        .firstOrNull { it["assessment_id"].asLong == 3001L && it["student_id"].asLong == studentId }
    /**
     * Returns the answers in item_scores order; it fails for a student without a score.
     */
    private fun savedAnswers(studentId: Long) = score(studentId)!!["item_scores"].asJsonArray.map { it.asJsonObject["answer"].asString }

    /** Starts the activity the grader asked a result of, and hands its result back once it finishes. */
    private fun <T : Activity> forResult(grader: GradeActivity, type: Class<T>, received: () -> Unit = {}, use: (T) -> Unit) {
        // Reads requests for results until one names the class, consuming the earlier ones. If
        // none matches, the sequence ends at null and first throws.
        val request = generateSequence { shadowOf(grader).nextStartedActivityForResult }.first { it.intent.component?.className == type.name }
        val activity = Robolectric.buildActivity(type, request.intent).setup().get()
        idle(activity)
        use(activity)
        // use must lead the activity to finish, or this wait fails.
        waitUntil { activity.isFinishing }
        // The finished activity's result code and data are delivered against the original request,
        // as the system would deliver them.
        shadowOf(grader).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // received runs right after delivery and before the looper moves on, which lets a test
        // change the grader before its follow-up work runs.
        received()
        // A second of clock time lets delayed work caused by the result run before idle lays out
        // the grader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idle(grader)
    }

    @Test
    fun opensFromTestIdWithFirstStudentAndCamera() {
        val grader = openGrader()
        assertTrue(texts(grader.window.decorView).containsAll(listOf("Rational Numbers Quiz", "ID: MCQ7A1")))
        // Three students make three pages; the first page shown and selected is Diaz, Cara, who is
        // also first in the drawer's default order.
        assertEquals(3, grader.findViewById<ViewPager>(R.id.grader_view_pager)!!.adapter!!.count)
        assertEquals("Diaz, Cara", grader(grader).selectedStudent!!.displayName())
        assertEquals("Diaz, Cara", shownStudent(grader))
        // The scanner loads the bundled obdera.html page.
        assertEquals("file:///android_asset/obdera.html", shadowOf(scanner(grader)).lastLoadedUrl)
    }

    @Test
    fun scanCompleteSavesAnswersAndShowsScore() {
        val grader = openGrader()
        // one mark per question; the double-bubble item's two marks are no reason to validate
        pageNavigates(grader, "scanComplete", """{"obdera_id":1001,"answers":["B","D","T","AC"]}""")
        // Scanned id 1001 is Lopez, Ava. The pager moves to her, and her four answers score 4/4.
        waitUntil { idle(grader); shownStudent(grader) == "Lopez, Ava" && shownScore(grader) == "4/4" }
        // No validation screen is started, since every answer was accepted as read.
        assertTrue(generateSequence { shadowOf(grader).nextStartedActivityForResult }.none { it.intent.component?.className == ValidateObdeRaActivity::class.java.name })
        // A 4/4 score is stored at level 4.
        assertEquals(4L, score(901)!!["scale_level_id"].asLong)
        assertEquals("Lopez, Ava", grader(grader).selectedStudent!!.displayName())
        assertTrue(texts(page(grader).view!!).contains("EX"))
    }

    @Test
    fun editAnswersOpensOnTheScannedAnswers() {
        val grader = openGrader()
        // Scanned id 1003 is Diaz, Cara, whose stored score the tests read as student 903.
        pageNavigates(grader, "scanComplete", """{"obdera_id":1003,"answers":["B","D","T","AC"]}""")
        waitUntil { idle(grader); shownStudent(grader) == "Diaz, Cara" && shownScore(grader) == "4/4" }
        grader.findViewById<View>(R.id.edit_score_button)!!.performClick()
        forResult(grader, EditAnswersActivity::class.java) { edit ->
            val root = edit.window.decorView
            assertEquals("4/4", root.findViewById<TextView>(R.id.student_info_score_text_view).text.toString())
            val t = views(views(root, TextView::class.java).first { it.text == "QUESTION 3" }.parent as View, AnswerBubble::class.java).first { it.textView.text == "T" }
            // The scanned T on question 3 is drawn in the student-correct colour.
            assertEquals(ContextCompat.getColor(edit, R.color.editAnswerStudentCorrect), t.circleView.circleColor)
            // Cancelling finishes the edit screen, so forResult can hand its result back.
            edit.findViewById<View>(R.id.edit_answer_cancel_button)!!.performClick()
        }
    }

    @Test
    fun scannedIdOfNoStudentIsReported() {
        val grader = openGrader()
        pageNavigates(grader, "scanComplete", """{"obdera_id":4242,"answers":["B","D","T","AC"]}""")
        // Id 4242 matches no student, so a message is shown and no score is stored for 903.
        assertTrue(texts(grader.window.decorView).contains("No student with the ID 4242"))
        assertNull(score(903))
    }

    @Test
    fun multipleMarksAreValidatedAtTheFlaggedQuestion() {
        val grader = openGrader()
        // AD on question 2 is two marks, so the grader starts validation for it.
        pageNavigates(grader, "scanComplete", """{"obdera_id":1003,"answers":["B","AD","T","AC"]}""")
        forResult(grader, ValidateObdeRaActivity::class.java) { validate ->
            val shown = texts(validate.window.decorView)
            // Only the flagged question is offered; its label counts from 1, so the second answer
            // shows as QUESTION 2.
            assertEquals(listOf("QUESTION 2"), shown.filter { it.startsWith("QUESTION") })
            assertTrue(shown.contains("Diaz, Cara"))
            bubble(validate.window.decorView, "QUESTION 2", "D")
            validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
        }
        // Choosing D replaces AD, and the other scanned answers are saved as read.
        assertEquals(listOf("B", "D", "T", "AC"), savedAnswers(903))
        assertEquals("Diaz, Cara", shownStudent(grader))
        assertEquals("4/4", shownScore(grader))
    }

    @Test
    fun leavingRightAfterAValidationIsSavedKeepsTheAppRunning() {
        val grader = openGrader()
        pageNavigates(grader, "scanComplete", """{"obdera_id":1003,"answers":["B","AD","T","AC"]}""")
        // The grader fragment is removed just as the result arrives, and the validated answers
        // must still reach the server.
        forResult(grader, ValidateObdeRaActivity::class.java, { grader.supportFragmentManager.beginTransaction().remove(grader(grader)).commitNow() }) { validate ->
            bubble(validate.window.decorView, "QUESTION 2", "D")
            validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
        }
        assertEquals(listOf("B", "D", "T", "AC"), savedAnswers(903))
    }

    @Test
    fun failedSaveOfAScanIsReportedAndFreesTheCamera() {
        val grader = openGrader()
        // Nothing is expected to listen on port 1 of the loopback address, so the save fails.
        APIManager.setCustomBaseURL("http://127.0.0.1:1")
        pageNavigates(grader, "scanComplete", """{"obdera_id":1001,"answers":["B","D","T","AC"]}""")
        waitUntil { idle(grader); texts(grader.window.decorView).contains("There was an error while saving the scanned answers") }
        // After the error, the scanner fragment's camera is no longer busy, so scanning can
        // continue.
        assertFalse(grader(grader).obdeRaFragment!!.isCameraBusy)
    }

    @Test
    fun failedScanAsksForTheStudentIdThenTheAnswers() {
        val grader = openGrader()
        // A bad form with no id leaves the student unknown, so validation starts by asking for the
        // id.
        pageNavigates(grader, "scanValidationFailed", """{"bad_form":true}""")
        forResult(grader, ValidateObdeRaActivity::class.java) { validate ->
            val root = validate.window.decorView
            assertTrue(texts(root).contains("Enter Student ID to Continue"))
            // Entering 1003 as the id brings up Diaz, Cara and the questions to answer.
            views(root, EditText::class.java).single().setText("1003")
            validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
            idle(validate)
            assertTrue(texts(root).containsAll(listOf("Diaz, Cara", "QUESTION 1")))
            bubble(root, "QUESTION 1", "B")
            idle(validate)
            validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
        }
        // Only question 1 was answered, so the other three are saved blank, giving 1 of 4.
        assertEquals(listOf("B", "", "", ""), savedAnswers(903))
        assertEquals("1/4", shownScore(grader))
    }

    @Test
    fun scannedIdOfNobodyWithMarksToValidateAsksForTheIdUntilItIsKnown() {
        val grader = openGrader()
        pageNavigates(grader, "scanComplete", """{"obdera_id":4242,"answers":["B","AD","T","AC"]}""")
        forResult(grader, ValidateObdeRaActivity::class.java) { validate ->
            val root = validate.window.decorView
            val save = validate.findViewById<View>(R.id.validate_gc_save_button)!!
            // Neither 4242 nor an empty entry names a student, so the prompt shows again each time
            // until 1003 is entered.
            for (id in listOf("4242", "", "1003")) {
                assertTrue(texts(root).contains("Enter Student ID to Continue"))
                views(root, EditText::class.java).single().setText(id)
                save.performClick()
                idle(validate)
            }
            assertTrue(texts(root).containsAll(listOf("Diaz, Cara", "QUESTION 2")))
            // built from arguments, the fragment finds its student by the scanned (custom) id, or asks for it
            for ((id, shown) in listOf(1001L to listOf("Lopez, Ava", "QUESTION 2"), null to listOf("Enter Student ID to Continue"))) {
                // Builds an empty result for 4 questions with id 1001 or null. arrayListOf(1)
                // flags the second question, shown as QUESTION 2, and the last argument is true
                // when the id is null.
                val result = ObdeRaResult.CREATOR.emptyResult(4).apply { this.id = id }
                val fragment = ValidateObdeRaFragment.newInstance(validate.intent.getParcelableExtra("gradable")!!, result, arrayListOf(1), id == null)
                // Each fragment is added over the screen and checked on its own view: 1001 finds
                // Lopez, Ava, and a null id asks for the id.
                validate.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
                idle(validate)
                assertTrue(texts(fragment.requireView()).containsAll(shown))
            }
            // The screen's own save still applies to Diaz, Cara; no answer was chosen there, so
            // the scanned AD is stored as it came.
            save.performClick()
        }
        assertEquals(listOf("B", "AD", "T", "AC"), savedAnswers(903))
    }

    @Test
    fun failedScanWithAnIdCanBeRecordedBlank() {
        val grader = openGrader()
        pageNavigates(grader, "scanValidationFailed", """{"obdera_id":1003}""")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button records the scan as blank, which is stored with value 0.
        waitUntil { score(903) != null }
        assertEquals(0L, score(903)!!["value"].asLong)
    }

    @Test
    fun tryAgainKeepsTheQuestionCount() {
        val grader = openGrader()
        pageNavigates(grader, "scanValidationFailed", """{"obdera_id":1003}""")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button retries the scan, and the scanner must still expect four questions.
        idle(grader)
        assertEquals(4, scanner(grader).numberOfQuestions)
    }

    @Test
    fun fragmentsStartFromTheirFactoriesAndEmptyDataShows() {
        val grader = openGrader()
        val gradable = TeacherManager.cachedGradables["mcq3001hash"]!!
        val drawer = StudentDrawerFragment.newInstance(gradable.classroom!!)
        // Fragments made by newInstance are added beside the running ones so that the factories
        // are exercised.
        grader.supportFragmentManager.beginTransaction().add(GraderFragment.newInstance(), "grader").add(drawer, "drawer").commitNow()
        val bound = Gradable().apply { assessments = gradable.assessments }
        // Binding a gradable that holds only the assessments gives it the classroom's three
        // students.
        drawer.bindGradable(bound)
        assertEquals(3, bound.sortedStudents.size)
        // no points to score: 0 of 0
        val info = page(grader).studentInfoFragment!!
        // With an empty Gradable there are 0 of 0 points, which is shown as 0%.
        info.updateUIForScoredStudent(page(grader).student!!, Gradable())
        assertEquals("0%", info.view!!.findViewById<TextView>(R.id.student_info_percentage_text_view).text.toString())
        // no students
        grader.loadGradable(Gradable().apply { assessments = gradable.assessments })
        idle(grader)
        assertEquals(0, grader.findViewById<ViewPager>(R.id.grader_view_pager)!!.adapter!!.count)
    }

    @Test
    fun evidenceTabOpensAgainAfterTheDocumentTab() {
        val grader = openGrader()
        val tabs = page(grader).tabLayout!!
        // Selects tab 1, then tab 2, then tab 1 again; the evidence fragment must be added again
        // on the return.
        listOf(1, 2, 1).forEach { tabs.getTabAt(it)!!.select(); idle(grader) }
        assertTrue(page(grader).evidenceFragment.isAdded)
    }

    @Test
    fun drawerRowScoredAfterNeedsGradingDropsTheRing() {
        val grader = openGrader()
        val row = grader.window.decorView.findViewById<RecyclerView>(R.id.student_drawer_recycler_view).findViewHolderForAdapterPosition(0) as StudentRowHolder
        // The row is first drawn as needing grading and then as scored at level 3, so the ring and
        // text colour set by the first call must be replaced.
        row.updateUIForNeedsGradingStudent()
        row.updateUIForScoredStudent(3)
        assertEquals(Color.WHITE, row.itemView.findViewById<TextView>(R.id.student_row_mastery_text_view).currentTextColor)
        // After scoring, the text is white and the ring's stroke width is 0.
        assertEquals(0f, row.itemView.findViewById<CircleView>(R.id.student_row_mastery_view).strokeWidth)
    }

    @Test
    fun editScoreChangesAnAnswer() {
        val grader = openGrader()
        // Two taps from Diaz, Cara go past Kim, Ben to Lopez, Ava, following name order.
        repeat(2) { grader.findViewById<View>(R.id.next_student_button)!!.performClick(); idle(grader) }
        assertEquals("Lopez, Ava", shownStudent(grader))
        grader.findViewById<View>(R.id.edit_score_button)!!.performClick()
        forResult(grader, EditAnswersActivity::class.java) { edit ->
            bubble(edit.window.decorView, "QUESTION 3", "T")
            edit.findViewById<View>(R.id.edit_answer_save_button)!!.performClick()
        }
        assertEquals(listOf("B", "D", "T", "AC"), savedAnswers(901))
        assertEquals("4/4", shownScore(grader))
    }

    @Test
    fun drawerPicksAndSortsAndThePagerFollows() {
        val grader = openGrader()
        val decor = grader.window.decorView
        val drawerNames = { views(decor.findViewById<View>(R.id.student_drawer_recycler_view), TextView::class.java).filter { it.id == R.id.student_row_name_text_view }.map { it.text.toString() } }
        // openDrawer taps whichever drawer button is shown on the current page, then lets the
        // drawer lay out.
        val openDrawer = { views(decor, View::class.java).first { it.id == R.id.student_info_drawer_button && it.isShown }.performClick(); idle(grader) }
        val sortBy = { option: String -> decor.findViewById<View>(R.id.student_drawer_sort_layout).performClick(); idle(grader); tapText(decor, option); idle(grader) }
        val pick = { name: String -> tapText(decor.findViewById(R.id.student_drawer_recycler_view), name); idle(grader) }
        openDrawer()
        assertEquals(listOf("Diaz, Cara", "Kim, Ben", "Lopez, Ava"), drawerNames())
        pick("Lopez, Ava")
        assertEquals("Lopez, Ava", shownStudent(grader))
        openDrawer()
        sortBy("Mastery to Remediation")
        // Mastery to Remediation puts Kim, Ben first and Diaz, Cara last, while the shown student
        // stays Lopez, Ava until another row is picked.
        assertEquals(listOf("Kim, Ben", "Lopez, Ava", "Diaz, Cara"), drawerNames())
        assertEquals("Lopez, Ava", shownStudent(grader))
        pick("Diaz, Cara")
        assertEquals("Diaz, Cara", shownStudent(grader))
        openDrawer()
        sortBy("Student Name")
        // After sorting back by name, picking Kim, Ben moves both the pager and the selected
        // student.
        pick("Kim, Ben")
        assertEquals("Kim, Ben", shownStudent(grader))
        assertEquals("Kim, Ben", grader(grader).selectedStudent!!.displayName())
    }

    @Test
    fun scoreReportShowsEachAnswerAndTheKeyOfWrongOnes() {
        val grader = openGrader()
        repeat(2) { grader.findViewById<View>(R.id.next_student_button)!!.performClick(); idle(grader) }
        val cells = texts(page(grader).view!!.findViewById(R.id.score_report_recycler_view))
        // From 1: onward, each number is followed by the student's answer; the wrong F on question
        // 3 is followed by its key in brackets, (T).
        assertEquals(listOf("1:", "B", "2:", "D", "3:", "F", "(T)", "4:", "AC"), cells.dropWhile { it != "1:" })
    }

    @Test
    fun openCommandShowsTheReport() {
        val grader = openGrader()
        val bridge = shadowOf(scanner(grader)).getJavascriptInterface("JsInterface")
        val url = TestServer.server.baseUrl() + "/docs/3001.pdf"
        // The command method is made accessible and invoked with open and a document URL, as the
        // page would call it through the JsInterface bridge.
        bridge.javaClass.getDeclaredMethod("command", Array<String>::class.java).apply { isAccessible = true }.invoke(bridge, arrayOf("open", url))
        idle()
        // The open command starts ReportActivity, whose single web view loads the given URL.
        val report = started(ReportActivity::class.java)
        assertEquals(url, shadowOf(views(report.window.decorView, WebView::class.java).single()).lastLoadedUrl)
    }

    @Test
    fun reportDialogClosesWhenTheLoadEndsWhilePaused() {
        val report = Robolectric.buildActivity(ReportActivity::class.java, Intent().putExtra("URL", TestServer.server.baseUrl() + "/docs/3001.pdf")).setup()
        val web = views(report.get().window.decorView, WebView::class.java).single()
        // Progress 40 brings up the loading dialog, which is captured before the activity pauses.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        val dialog = ShadowDialog.getLatestDialog()
        report.pause()
        // The load reaches 100 while the activity is paused, and after resume the dialog must be
        // closed.
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        report.resume()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun scannerPagesSendOtherSitesToTheBrowser() {
        val grader = openGrader()
        val page = "file:///android_asset/obdera.html"
        // The grader's scanner and a new GCWebView on the same page are checked in the same way.
        for (web in listOf(scanner(grader), GCWebView(grader, page))) {
            val client = shadowOf(web).webViewClient
            // The scanner page itself loads inside the view, while any other URL is taken over.
            assertFalse(client.shouldOverrideUrlLoading(web, page))
            assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"))
            // The taken-over URL must be sent as an ACTION_VIEW intent carrying that same address.
            assertTrue(generateSequence { shadowOf(grader).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.dataString == "https://example.org/" })
        }
    }
}
