/*
 * Exercises the main screens as a signed-in teacher reaches them, by tapping shown text in
 * MainActivity's fragments. setUp signs in, builds MainActivity and clears the intents started
 * during launch, so a test's started() only sees intents its own taps caused. screen() is always
 * the newest fragment, and texts(), rows() and titles() read it back as ordered lists of shown
 * text for whole-list assertions. Launches of other activities are checked through the started
 * intents and, except for ObjectiveDescriptionActivity, not built. The last tests fetch gradables
 * from the server and call openGradable directly to check who may open what.
 */
package com.zalratia.teacher

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.PieChart
import com.leinardi.android.speeddial.SpeedDialView
import com.zalratia.teacher.create_raw_score.CreateRawScoreActivity
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.MCObdeRaWebView
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.main.ObjectivesListFragment
import com.zalratia.teacher.main.StudentDetailFragment
import com.zalratia.teacher.objective_description.ObjectiveDescriptionActivity
import com.zalratia.teacher.raw_grader.RawScoreGraderActivity
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.ClassroomCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TestIDCallback
import java.io.IOException
import java.time.Duration
import okhttp3.Call
import com.zalratia.teacher.tei_grader.TEIGradeActivity
import com.zalratia.teacher.utilities.getCurrentFragment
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The main screens, reached as a signed-in teacher reaches them: from MainActivity, by taps. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MainScreensTest {
    private lateinit var main: MainActivity
    private lateinit var mainController: ActivityController<MainActivity>
    /**
     * The shadow of the application, which records started activities for nextStartedActivity.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        TestServer.use()
        signIn()
        mainController = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
        main = mainController.get()
        waitUntil { true }
        app.clearNextStartedActivities() // the camera permission request
    }

    /**
     * The newest fragment is the screen in front; !! fails if it has no view yet.
     */
    private fun screen(): View = main.supportFragmentManager.fragments.last().view!!

    /**
     * Depth-first in child order, so the list follows layout order; hidden subtrees are skipped
     * whole and blank texts dropped.
     */
    private fun texts(root: View = screen()): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Taps the first shown text [text] of the current screen (through its clickable parent). */
    private fun click(text: String, root: View = screen()) {
        // All matches are collected first so the first match with a clickable ancestor can be
        // chosen.
        val hits = ArrayList<View>()
        fun find(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.toString() == text) hits.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(root)
        for (hit in hits) {
            var v: View? = hit
            // Rows handle the tap, not the text inside, so the walk climbs to the first clickable
            // ancestor.
            while (v != null && !v.isClickable) v = v.parent as? View
            if (v != null) { v.performClick(); waitUntil { true }; return }
        }
        // The message lists what was shown, to show why the tap failed.
        throw AssertionError("no '$text' to tap in ${texts(root)}")
    }

    private fun rows(id: Int) = texts(screen().findViewById<RecyclerView>(id)!!)

    /** The shown texts of the views with these ids, top to bottom. */
    private fun titles(vararg ids: Int): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            // ids is an IntArray, so this is a membership test on view ids.
            if (v is TextView && v.id in ids) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(screen())
        return out
    }
    /**
     * Pausing and resuming runs the screens' onResume refresh, as returning to the app does.
     */
    private fun resume() { mainController.pause().resume(); waitUntil { true } }
    /**
     * Runs the menu item's action as a drawer tap would.
     */
    private fun nav(id: Int) { main.navView!!.menu.performIdentifierAction(id, 0); waitUntil { true } }
    private fun back() { main.onBackPressed(); waitUntil { true } }
    /**
     * Polls until an intent is recorded and consumes it, so each call sees the next launch.
     */
    private fun started(): Intent { var i: Intent? = null; waitUntil { i = app.nextStartedActivity; i != null }; return i!! }
    private fun opened(type: Class<*>) = assertEquals(type.name, started().component!!.className)

    @Test
    fun trackersListShowsOwnClassroomsSortsAndOpensTracker() {
        // An activity that is built but not created has no fragment to report.
        assertNull(Robolectric.buildActivity(MainActivity::class.java).get().getCurrentFragment())
        assertEquals(listOf("My Trackers", "7 Math", "Math 7", "3 Students", "CCSS", "83% Assessed",
            "7 Science", "Science 7", "2 Students", "NGSS", "50% Assessed"), texts())
        // one bar segment per level, as wide as its count of current scores
        val bar = screen().findViewById<LinearLayout>(R.id.tracker_progress_view)!!
        // One weight per bar child, in child order.
        val weights = (0 until bar.childCount).map { (bar.getChildAt(it).layoutParams as LinearLayout.LayoutParams).weight }
        // Four levels with current-score counts 0, 1, 2 and 2 out of 5, so each segment gets its
        // share of the width.
        assertEquals(listOf(0f, 1f, 2f, 2f), weights)
        click("My Trackers")
        // The title opens a menu that switches between own classrooms and those collaborated on.
        click("Collaborating On")
        assertEquals(listOf("Collaborating On", "7 Math", "Math 7 Team", "2 Students", "CCSS", "0% Assessed"), texts())
        click("Collaborating On")
        click("My Trackers")
        assertTrue(texts().containsAll(listOf("Math 7", "Science 7")))
        // classrooms gone and back while away: the list and its empty state follow on resume
        val teacher = TeacherManager.loggedInTeacher!!
        val classrooms = teacher.classrooms.toList()
        // Classrooms are emptied in place on the logged-in teacher, as if removed while the app
        // was away.
        teacher.classrooms.clear()
        resume()
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.no_trackers_layout).visibility)
        teacher.classrooms.addAll(classrooms)
        resume()
        // Restoring them hides the empty state again on the next resume.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.no_trackers_layout).visibility)
        click("Math 7")
        assertTrue(main.getCurrentFragment() is ObjectivesListFragment)
        assertEquals("Math 7", main.title)
    }

    @Test
    fun trackerListsObjectivesAndStudentsAndOpensTheirDetails() {
        click("Math 7")
        // Each objective row gives its title, a bracketed count and four level counts; the
        // benchmark row follows with its own marker.
        assertEquals(listOf("7.NS.1", "(2)", "0", "1", "1", "1", "7.EE.4", "(2)", "0", "0", "1", "1", "Unit 1 Benchmark", "M"),
            rows(R.id.objectives_list_recycler_view))
        click("7.NS.1")
        assertEquals("7.NS.1", texts()[0])
        back()
        click("Unit 1 Benchmark")
        assertEquals(listOf("Unit 1 Benchmark", "Edit"), texts().take(2))
        back()
        click("Students")
        // The Students tab lists names A to Z by surname, each followed by the student's ID.
        assertEquals(listOf("Diaz, Cara", "1003", "Kim, Ben", "1002", "Lopez, Ava", "1001"), rows(R.id.objectives_list_recycler_view))
        click("Kim, Ben")
        assertTrue(main.supportFragmentManager.fragments.last() is StudentDetailFragment)
        assertEquals(listOf("Kim, Ben", "ID: 1002"), texts().take(2))
    }

    private fun sort(from: String, to: String) { click(from); click(to) }

    @Test
    fun trackerSortsObjectivesByMasteryAndStudentsByNameOrId() {
        click("Math 7")
        val objectives = { titles(R.id.objective_title_text_view, R.id.benchmark_row_title_text_view) }
        // Each sort first taps the current choice to open the menu, then the new one.
        sort("Tracker View", "Mastery to Remediation")
        // 7.NS.1a shows only in the mastery orders, not in Tracker View.
        assertEquals(listOf("7.EE.4", "7.NS.1", "7.NS.1a", "Unit 1 Benchmark"), objectives())
        sort("Mastery to Remediation", "Remediation to Mastery")
        assertEquals(listOf("7.NS.1a", "7.NS.1", "7.EE.4", "Unit 1 Benchmark"), objectives())
        sort("Remediation to Mastery", "Tracker View")
        assertEquals(listOf("7.NS.1", "7.EE.4", "Unit 1 Benchmark"), objectives())
        click("Students")
        val names = { titles(R.id.classroom_student_name_text_view) }
        sort("A - Z", "Z - A")
        assertEquals(listOf("Lopez, Ava", "Kim, Ben", "Diaz, Cara"), names())
        // A resume must not reset the students' order.
        resume() // the students tab keeps its list and order
        assertEquals(listOf("Lopez, Ava", "Kim, Ben", "Diaz, Cara"), names())
        click("Z - A")
        val menu = screen().findViewById<RecyclerView>(R.id.menu_recycler_view)!!
        // Only the chosen option shows its check mark.
        assertEquals(listOf("Z - A"), (0 until menu.childCount).map { menu.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.sort_menu_row_image_view).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.sort_menu_row_text_view).text.toString() })
        click("ID Ascending")
        // This matches Z - A only because the student IDs rise in that order.
        assertEquals(listOf("Lopez, Ava", "Kim, Ben", "Diaz, Cara"), names())
        sort("ID Ascending", "ID Descending")
        assertEquals(listOf("Diaz, Cara", "Kim, Ben", "Lopez, Ava"), names())
        sort("ID Descending", "A - Z")
        assertEquals(listOf("Diaz, Cara", "Kim, Ben", "Lopez, Ava"), names())
    }

    @Test
    fun objectiveDetailListsAssessmentsByDateAndOpensThem() {
        click("Math 7")
        click("7.NS.1")
        // Each assessment gives its title, date and four level counts; rows run by date.
        assertEquals(listOf("Rational Numbers Quiz", "9/03/24", "0", "0", "1", "1", "Unit 1 Benchmark: Rational Numbers", "9/11/24", "0", "1", "0", "0"),
            rows(R.id.objective_detail_recycler_view))
        click("Rational Numbers Quiz")
        opened(GradeActivity::class.java)
        // The objective detail's More link opens ObjectiveDescriptionActivity.
        click("More")
        val more = started()
        assertEquals(ObjectiveDescriptionActivity::class.java.name, more.component!!.className)
        val description = Robolectric.buildActivity(ObjectiveDescriptionActivity::class.java, more).setup().get()
        assertEquals("7.NS.1", description.objectiveTitleTextView.text.toString())
        val page = shadowOf(description.webView).lastLoadDataWithBaseURL
        // The description page links Standards.css, so the asset must exist for it to load.
        assertTrue(page.data.contains("<link rel=\"stylesheet\" href=\"Standards.css\"") && page.data.contains("Apply and extend previous understandings"))
        assertTrue(RuntimeEnvironment.getApplication().assets.list("")!!.contains("Standards.css"))
        screen().findViewById<SpeedDialView>(R.id.objective_detail_floating_button)!!.open()
        waitUntil { true }
        click("Raw Score")
        val create = started()
        assertEquals(CreateRawScoreActivity::class.java.name, create.component!!.className)
        // The raw score screen is opened for objective 12, the one in view.
        assertEquals(12L, create.getLongExtra("objective_id", 0))
        // Back returns from the objective detail to the tracker.
        back()
        click("7.EE.4")
        click("Equations Exit Ticket")
        opened(RawScoreGraderActivity::class.java)
    }

    @Test
    fun benchmarkDetailListsObjectivesAndEditOpensGrader() {
        click("Math 7")
        click("Unit 1 Benchmark")
        // Each benchmark objective gives its title and four level counts.
        assertEquals(listOf("7.EE.4", "0", "0", "1", "1", "7.NS.1", "0", "1", "1", "1"), rows(R.id.benchmark_detail_recycler_view))
        click("Edit")
        val intent = started()
        assertEquals(GradeActivity::class.java.name, intent.component!!.className)
        // The grader gets the benchmark assessment's access hash.
        assertEquals("bench3hash", intent.getStringExtra("gradable_access_hash"))
        // a benchmark with no assessment: nothing to open, and the screen is not left blocked
        TeacherManager.loggedInTeacher!!.classrooms.forEach { c -> c.assessments.removeAll { it.benchmarkId != null } }
        // With the benchmark's assessments gone, Edit has nothing to open.
        click("Edit")
        // A second of looper time lets delayed tasks run before the busy overlay is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, main.findViewById<View>(R.id.busy_view))
    }

    @Test
    fun studentDetailDrawsMasteryAndOpensAssessmentGraders() {
        click("Math 7")
        click("Students")
        click("Lopez, Ava")
        val pie = screen().findViewById<PieChart>(R.id.student_detail_pie_chart)!!
        // Four pie slices, one per level; all of this student's scores are at the third level.
        assertEquals(listOf(0f, 0f, 2f, 0f), (0 until 4).map { pie.data.getValue(it) })
        assertEquals(0xff5cb85c.toInt(), pie.data.dataSet.getColor(2))
        assertEquals(listOf("Not Yet", "0%", "Approaching Mastery", "0%", "Mastery", "100%", "Exceeds Mastery", "0%"),
            rows(R.id.student_detail_progress_recycler_view))
        assertEquals(listOf("7.NS.1", "7.EE.4"), titles(R.id.objective_title_text_view))
        // Objectives start collapsed, so no assessment titles show.
        assertFalse(texts().contains("Rational Numbers Quiz"))
        click("Expand All")
        assertEquals(listOf("Rational Numbers Quiz", "Unit 1 Benchmark: Rational Numbers", "Equations Exit Ticket", "Unit 1 Benchmark: Equations"),
            titles(R.id.assessment_title_text_view))
        click("Equations Exit Ticket")
        opened(RawScoreGraderActivity::class.java)
        click("Rational Numbers Quiz")
        opened(GradeActivity::class.java)
        // Collapsing hides all assessments again.
        click("Collapse All")
        assertFalse(texts().contains("Rational Numbers Quiz"))
        click("7.EE.4")
        // Tapping one objective expands only its own assessments.
        assertEquals(listOf("Equations Exit Ticket", "Unit 1 Benchmark: Equations"), titles(R.id.assessment_title_text_view))
    }

    @Test
    fun studentDetailSortsObjectivesByTheStudentsMastery() {
        click("Math 7")
        click("Students")
        click("Diaz, Cara")
        sort("Tracker View", "Mastery to Remediation")
        assertEquals(listOf("7.EE.4", "7.NS.1"), titles(R.id.objective_title_text_view))
        sort("Mastery to Remediation", "Remediation to Mastery")
        assertEquals(listOf("7.NS.1", "7.EE.4"), titles(R.id.objective_title_text_view))
    }

    @Test
    fun assessmentSearchFiltersByTitleAndOpensGrader() {
        nav(R.id.nav_search)
        val search = screen().findViewById<SearchView>(R.id.search_view)!!
        // Upper case still matches, so the filter ignores case.
        search.setQuery("QUIZ", false)
        waitUntil { true }
        assertEquals(listOf("Rational Numbers Quiz"), titles(R.id.assessment_search_row_title_text_view))
        // An empty query shows all assessments again.
        search.setQuery("", false)
        waitUntil { true }
        click("Molecules Online Check")
        opened(TEIGradeActivity::class.java)
        click("Ratios Warm-up") // a classroom shared with the teacher's team
        opened(GradeActivity::class.java)
    }

    @Test
    fun assessmentSearchSortsByNameTrackerStandardAndDate() {
        nav(R.id.nav_search)
        val shown = { titles(R.id.assessment_search_row_title_text_view) }
        // Default order is by assessment name.
        assertEquals(listOf("Equations Exit Ticket", "Molecules Online Check", "Rational Numbers Quiz", "Ratios Warm-up", "Unit 1 Benchmark"), shown())
        sort("Assessment Name", "Tracker")
        assertEquals(listOf("Rational Numbers Quiz", "Equations Exit Ticket", "Unit 1 Benchmark", "Molecules Online Check", "Ratios Warm-up"), shown())
        sort("Tracker", "Standard")
        assertEquals(listOf("Unit 1 Benchmark", "Equations Exit Ticket", "Rational Numbers Quiz", "Ratios Warm-up", "Molecules Online Check"), shown())
        sort("Standard", "Assessed")
        assertEquals(listOf("Unit 1 Benchmark", "Molecules Online Check", "Equations Exit Ticket", "Rational Numbers Quiz", "Ratios Warm-up"), shown())
        sort("Assessed", "Unassessed")
        assertEquals(listOf("Ratios Warm-up", "Rational Numbers Quiz", "Equations Exit Ticket", "Molecules Online Check", "Unit 1 Benchmark"), shown())
    }

    @Test
    fun testIdOpensGraderOrSaysWhyNot() {
        nav(R.id.nav_test_id)
        val field = screen().findViewById<TextView>(R.id.test_id_edit_text)!!
        val next = screen().findViewById<View>(R.id.test_id_next_button)!!
        fun enter(id: String) { field.text = id; waitUntil { true } }
        // Five characters keep Next disabled; the sixth enables it.
        enter("TEI7C")
        assertFalse(next.isEnabled)
        enter("TEI7C3")
        assertTrue(next.isEnabled)
        next.performClick()
        opened(TEIGradeActivity::class.java)
        enter("ZZZZZZ")
        next.performClick()
        // The dialog's title appears in the screen's texts; its message is checked across the
        // whole activity.
        waitUntil { texts().contains("Invalid Test ID") }
        assertTrue(visibleTexts(main).contains("The test id ZZZZZZ could not be found"))
        enter("OTH7F6")
        next.performClick()
        waitUntil { texts().contains("No Access") }
        assertTrue(visibleTexts(main).contains("You do not have access to score this assessment"))
        // Neither failure starts an activity.
        assertEquals(null, app.nextStartedActivity)
    }

    @Test
    fun drawerOpensSocrativeFeedbackAndObdeRa() {
        nav(R.id.nav_socrative)
        val socrative = started()
        assertEquals(Intent.ACTION_VIEW, socrative.action)
        // The launch link goes to the test server with the teacher's mc_id.
        assertTrue(socrative.dataString!!, socrative.dataString!!.startsWith(TestServer.server.baseUrl() + "/socrative/launch?mc_id=17"))
        TeacherManager.loggedInTeacher!!.email = "nobody@example.org"
        // With an email the server doesn't know, the item falls back to the fixed public page.
        nav(R.id.nav_socrative)
        assertEquals("https://www.socrative.com/", started().dataString)
        nav(R.id.nav_feedback)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Send feedback", shadowOf(dialog).title.toString())
        (shadowOf(dialog).view as EditText).setText("The keypad is great")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The message reaches the server's feedback table, stored with type feedback.
        waitUntil { TestServer.server.table("instabug_bugs").any { it.asJsonObject["message"].asString == "The keypad is great" } }
        assertEquals("feedback", TestServer.server.table("instabug_bugs")[0].asJsonObject["type"].asString)
        nav(R.id.nav_compose_test)
        assertEquals("ObdeRa", main.title)
        val scanners = ArrayList<MCObdeRaWebView>()
        fun walk(v: View) { if (v is MCObdeRaWebView) scanners.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(screen())
        assertTrue(scanners.isNotEmpty())
        // The compose screen's web view loads the bundled HTML asset.
        assertEquals("file:///android_asset/obdera.html", shadowOf(scanners[0].getmWebView() as WebView).lastLoadedUrl)
    }

    private fun gradable(hash: String): Gradable {
        var g: Gradable? = null
        // A failure rethrows from the callback, so waitUntil never sees g set.
        APIClient.getAssessmentFromAccessHash(hash, object : TestIDCallback {
            override fun onSuccess(gradable: Gradable, jsonString: String, call: Call) { g = gradable }
            override fun onFailure(e: IOException, call: Call) = throw e
        })
        waitUntil { g != null }
        return g!!
    }

    /** Opens [g] as the screens do and tells what followed: the grader started, or the message shown. */
    private fun open(g: Gradable): String {
        // Calls the same method the screens use to open an assessment.
        main.openGradable(g)
        waitUntil { true }
        val intent = app.nextStartedActivity
        // A started grader is named by its short class name; otherwise the last text shown in the
        // activity is returned, such as a denial message.
        return intent?.component?.shortClassName ?: visibleTexts(main).last()
    }

    @Test
    fun openGradableGrantsOwnerTeamAndDistrictBenchmarkSchoolsOnly() {
        val noAccess = "You do not have access to score this assessment"
        var classroom61: Classroom? = null
        APIClient.getClassroom(61, object : ClassroomCallback {
            override fun onSuccess(classroom: Classroom, jsonString: String, call: Call) { classroom61 = classroom }
            override fun onFailure(e: IOException, call: Call) = throw e
        })
        // Classroom 61 is fetched to join onto another teacher's assessment below.
        waitUntil { classroom61 != null }
        assertEquals(".grader.GradeActivity", open(gradable("mcq3001hash")))
        // Access also holds through the teacher's team.
        assertEquals(".grader.GradeActivity", open(gradable("rat3006hash"))) // team classroom
        val other = gradable("lin3007hash") // another teacher's, not shared: no classroom joined
        // Not shared with the teacher, so the fetch joins no classroom.
        assertEquals(null, other.classroom)
        assertEquals(noAccess, open(other))
        other.classroom = classroom61
        // Joining a classroom the teacher doesn't own still grants nothing.
        assertEquals(noAccess, open(other))
        val material = other.assessments[0].material!!
        material.isDistrictBenchmark = true
        // A district benchmark opens only where its list names the matching school: 5 is refused,
        // 3 is allowed.
        material.availableBenchmarkSchools = arrayListOf("5")
        assertEquals(noAccess, open(other))
        material.availableBenchmarkSchools = arrayListOf("3")
        assertEquals(".grader.GradeActivity", open(other))
        val own = gradable("mcq3001hash")
        // The teacher's own assessment, marked a district benchmark that is not available, is
        // refused with a different message.
        own.assessments[0].material!!.apply { isDistrictBenchmark = true; isAvailable = false }
        assertEquals("The assessment could not be opened. Please check that it is available and try again.", open(own))
    }

    @Test
    fun testIdRefusesDistrictBenchmarkNotAvailableToTheSchoolEvenInOwnClassroom() {
        // The server's fixture is changed before the lookup, so the app receives this assessment's
        // material as a district benchmark.
        TestServer.server.table("assessments").map { it.asJsonObject }.first { it.get("id").asInt == 3001 }
            .getAsJsonObject("material").addProperty("distbenchmark", true)
        nav(R.id.nav_test_id)
        screen().findViewById<TextView>(R.id.test_id_edit_text)!!.text = "MCQ7A1"
        waitUntil { true }
        screen().findViewById<View>(R.id.test_id_next_button)!!.performClick()
        waitUntil { texts().contains("No Access") }
        // Refused even in the teacher's own classroom: no grader starts.
        assertEquals(null, app.nextStartedActivity)
    }
}
