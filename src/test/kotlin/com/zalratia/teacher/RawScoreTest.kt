/*
 * Drives the raw-score grading and creation screens under Robolectric against the server that
 * TestServer.use() prepares before each test. It checks both the views and the rows stored in the
 * server's assessments and scores tables. Tests reach the grader by test ID, by search, from
 * student detail or from a newly created assessment, and then act only through clicks and typed
 * text. await moves the main looper's clock on in 100 ms steps until a condition holds, so posted
 * work and animation end actions run before assertions. find and click locate views by their shown
 * text, and score reads back the stored row for one assessment and student.
 */
package com.zalratia.teacher

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.zalratia.teacher.create_raw_score.CreateRawScoreActivity
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.raw_grader.RawScoreGraderActivity
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.TeacherManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RawScoreTest {
    @Before
    fun setUp() {
        // Runs ahead of every test, so the sign-in and activity builds in the helpers below all
        // talk to the server it sets up.
        TestServer.use()
    }

    private fun mainActivity(): MainActivity {
        // Signing in comes first because MainActivity is built and taken through setup right
        // after, with the logged-in teacher already in place.
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get() as MainActivity
        // Clearing the queue leaves the started-activities list holding only what the test's own
        // taps start afterwards.
        shadowOf(main.application).clearNextStartedActivities() // the camera permission request
        return main
    }

    /** Like waitUntil, but lets the main looper's clock run on, so animations and their end actions finish. */
    private fun await(done: () -> Boolean = { true }) =
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /** The first view under [root] that [match] accepts. */
    private fun find(root: View, match: (View) -> Boolean): View? {
        // The search is depth-first with each parent tested before its children, so a matching
        // container wins over a matching child. Null comes back only after every descendant has
        // been tried.
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Clicks the shown text [text] (or the nearest parent that takes clicks), as a finger would. */
    private fun click(activity: Activity, text: String) {
        try {
            // The same predicate is searched again just below, because await only waits for the
            // view and does not return it.
            await { find(activity.window.decorView) { it.isShown && it is TextView && it.text.toString() == text } != null }
        } catch (e: AssertionError) { throw AssertionError("no \"$text\" in ${visibleTexts(activity)}") }
        var view: View? = find(activity.window.decorView) { it.isShown && it is TextView && it.text.toString() == text }
        // Climbs from the label to the first clickable ancestor, for example a list row whose
        // TextView takes no clicks itself. If no ancestor is clickable, the loop ends at null and
        // the !! below fails.
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        // The argument-less await still lets one 100 ms step of the clock pass, so the click's
        // posted work and animations run before the caller looks.
        await()
    }

    /**
     * Matches any Button with exactly this text, shown or not. If none exists, find returns null
     * and the cast fails, ending the test.
     */
    private fun key(grader: Activity, digit: String) =
        (find(grader.window.decorView) { it is Button && it.text.toString() == digit } as Button).performClick()

    private fun menu(main: MainActivity, id: Int) {
        // Calls the navigation handler directly instead of opening the drawer; navView is expected
        // to be non-null once setup has run.
        main.onNavigationItemSelected(main.navView!!.menu.findItem(id))
        await()
    }

    private fun openByTestId(): RawScoreGraderActivity {
        val main = mainActivity()
        menu(main, R.id.nav_test_id)
        // Typing RAW7B2 and tapping Next must start the raw-score grader; the cast on the next
        // activity fails if any other screen started.
        main.findViewById<EditText>(R.id.test_id_edit_text).setText("RAW7B2")
        main.findViewById<Button>(R.id.test_id_next_button).performClick()
        return nextActivity() as RawScoreGraderActivity
    }

    /**
     * Returns the first stored row for this assessment and student, or null when the student has
     * no score yet.
     */
    private fun score(assessmentId: Long, studentId: Long): JsonObject? = TestServer.server.table("scores")
        .map { it.asJsonObject }
        .firstOrNull { it["assessment_id"].asLong == assessmentId && it["student_id"].asLong == studentId }

    private fun keypadScore(grader: Activity) = grader.findViewById<TextView>(R.id.raw_score_student_score_text_view).text.toString()

    @Test
    fun graderOpensFromTestIdAndFromSearch() {
        val grader = openByTestId()
        assertEquals("raw3002hash", grader.gradable.accessHash)
        // The title is waited for, while the gradable field above is read at once after the
        // activity starts.
        await { visibleTexts(grader).contains("Equations Exit Ticket") }
        assertEquals("10", grader.findViewById<TextView>(R.id.raw_score_possible_text_view).text.toString())

        val main = mainActivity()
        // A second MainActivity is built, with another sign-in, to reach the same assessment
        // through search.
        menu(main, R.id.nav_search)
        click(main, "Equations Exit Ticket")
        val fromSearch = nextActivity() as RawScoreGraderActivity
        assertEquals("raw3002hash", fromSearch.gradable.accessHash)
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // room for the lists below the headers
    fun graderOpensFromStudentDetail() {
        val main = mainActivity()
        click(main, "Math 7")
        click(main, "Students")
        click(main, "Lopez, Ava")
        click(main, "7.EE.4")
        click(main, "Equations Exit Ticket")
        val grader = nextActivity() as RawScoreGraderActivity
        assertEquals("Equations Exit Ticket", grader.gradable.title)
    }

    @Test
    fun keypadSavesScoreShowsLevelAndMovesBetweenStudents() {
        val grader = openByTestId()
        val students = grader.gradable.sortedStudents
        val first = students[0]
        val save = grader.findViewById<Button>(R.id.save_raw_score_button)
        // Save stays disabled until a digit is typed, and it turns off again after a successful
        // save.
        assertFalse(save.isEnabled)
        key(grader, "9")
        await { save.isEnabled }
        save.performClick()
        // The wait covers both the stored value and save turning off, so the level check below
        // reads a finished save.
        await { score(3002, first.id)?.get("value")?.asInt == 9 && !save.isEnabled }
        // A score of 9 reaches the level-4 cut score of 9 that the edit form shows in a later
        // test, so the stored level is 4.
        assertEquals(4L, score(3002, first.id)!!["scale_level_id"].asLong)
        await { keypadScore(grader) == "9" && visibleTexts(grader).containsAll(listOf("9/10", "EX")) }

        grader.findViewById<View>(R.id.next_student_button).performClick()
        // The next student's keypad shows their stored total, or NS when totalScoreForStudent
        // returns null.
        await { keypadScore(grader) == (grader.gradable.totalScoreForStudent(students[1])?.toString() ?: "NS") }
        assertTrue(visibleTexts(grader).contains(students[1].displayName()))
        grader.findViewById<View>(R.id.previous_student_button).performClick()
        // Going back to the first student shows the 9 that was saved for them.
        await { keypadScore(grader) == "9" }
    }

    @Test
    fun keypadDigitsReplaceThenAppendAndAFailedSaveKeepsTheScore() {
        val grader = openByTestId()
        val student = grader.gradable.sortedStudents[0]
        // Holds the score stored before this test's keypad use, possibly null, for comparison
        // after the refused save.
        val before = score(3002, student.id)?.get("value")?.asInt
        key(grader, "1"); key(grader, "0")
        // The first digit replaces the shown score and the next one appends: 1 then 0 gives 10,
        // and delete drops the last digit to leave 1.
        assertEquals("10", keypadScore(grader))
        grader.findViewById<View>(R.id.raw_score_keyboard_delete_button).performClick()
        assertEquals("1", keypadScore(grader))

        APIClient.clearCookies() // the server now refuses the save
        val save = grader.findViewById<Button>(R.id.save_raw_score_button)
        save.performClick()
        // busy_view disappearing marks the end of the refused save.
        await { grader.findViewById<View>(R.id.busy_view) == null }
        assertEquals(before, score(3002, student.id)?.get("value")?.asInt)
        assertEquals("1", keypadScore(grader))
        // After the failure, the typed 1 and an enabled save button remain, so the save can be
        // tried again.
        assertTrue(save.isEnabled)
    }

    @Test
    fun editingTheAssessmentSavesAndShowsTheChange() {
        val grader = openByTestId()
        grader.findViewById<TextView>(R.id.edit_button).performClick()
        await { grader.findViewById<View>(R.id.raw_score_fields_container).visibility == View.VISIBLE }
        // In edit mode the total stays locked at 10, while the title, cut-score and score-all
        // fields can change.
        assertFalse(grader.findViewById<EditText>(R.id.total_score_edit_text).isEnabled)
        grader.findViewById<EditText>(R.id.title_edit_text).setText("Equations Retake")
        grader.findViewById<TextInputLayout>(R.id.exceeds_mastery_layout).editText!!.setText("10")
        grader.findViewById<EditText>(R.id.mastery_score_edit_text).setText("7")
        grader.findViewById<EditText>(R.id.near_mastery_score_edit_text).setText("5")
        grader.findViewById<EditText>(R.id.score_all_edit_text).setText("6")
        grader.findViewById<Button>(R.id.raw_score_save_button).performClick()

        await { grader.findViewById<TextView>(R.id.toolbar_custom_title_text_view).text.toString() == "Equations Retake" } // refetched
        val stored = TestServer.server.table("assessments").map { it.asJsonObject }.first { it["id"].asLong == 3002L }
        // Cut scores are stored keyed by level: level 4 gets the exceeds value 10, level 3 the
        // mastery value 7, level 2 the near-mastery value 5, and level 1 gets 0.
        assertEquals("{\"4\"=>\"10\", \"3\"=>\"7\", \"2\"=>\"5\", \"1\"=>\"0\"}", stored["cut_scores"].asString)
        assertEquals("Out of 10 points", stored["notes"].asString)
        assertEquals(10, stored["total_score"].asInt)
        // score all: students without a score got 6, the scored one kept theirs
        assertEquals(listOf(8, 6, 6), listOf(901L, 902L, 903L).map { score(3002, it)!!["value"].asInt })
        await { grader.findViewById<View>(R.id.raw_score_fields_container).visibility == View.GONE }
        // The cached gradable under the same access hash carries the new title too, so screens
        // that read the cache see it.
        assertEquals("Equations Retake", TeacherManager.cachedGradables["raw3002hash"]!!.title)
        // The new cut scores 10, 7 and 5 are shown on the grader once the fields close.
        assertTrue(visibleTexts(grader).containsAll(listOf("10", "7", "5")))
    }

    @Test
    fun editingOnlyTheTitleKeepsTheCutScoresAndTheRefreshedKeypadStartsAfresh() {
        val grader = openByTestId()
        // The 5 is left unsaved; if the keypad kept it, the 7 typed at the end would append and
        // read 57.
        key(grader, "5") // typed, not saved
        grader.findViewById<TextView>(R.id.edit_button).performClick()
        await { grader.findViewById<View>(R.id.raw_score_fields_container).visibility == View.VISIBLE }
        val fields = listOf(grader.findViewById<TextInputLayout>(R.id.exceeds_mastery_layout).editText!!,
            grader.findViewById<EditText>(R.id.mastery_score_edit_text), grader.findViewById<EditText>(R.id.near_mastery_score_edit_text))
        // The form opens on the stored cut scores 9, 8 and 6 for levels 4 down to 2.
        assertEquals(listOf("9", "8", "6"), fields.map { it.text.toString() })
        grader.findViewById<EditText>(R.id.title_edit_text).setText("Equations Retake")
        grader.findViewById<Button>(R.id.raw_score_save_button).performClick()
        await { grader.findViewById<TextView>(R.id.toolbar_custom_title_text_view).text.toString() == "Equations Retake" && grader.findViewById<View>(R.id.busy_view) == null }
        val stored = TestServer.server.table("assessments").map { it.asJsonObject }.first { it["id"].asLong == 3002L }
        // Only the title changed, so the prefilled values 9, 8 and 6 come back as the stored map.
        assertEquals("{\"4\"=>\"9\", \"3\"=>\"8\", \"2\"=>\"6\", \"1\"=>\"0\"}", stored["cut_scores"].asString)
        // the keypad shows the stored score again, so the next digit replaces it
        key(grader, "7")
        assertEquals("7", keypadScore(grader))
    }

    private fun openCreateForm(main: MainActivity): CreateRawScoreActivity {
        click(main, "Math 7")
        click(main, "7.EE.4")
        val dial = main.findViewById<SpeedDialView>(R.id.objective_detail_floating_button)
        // The main button only opens the speed dial; the await lets it expand so the raw-score
        // action can then be clicked.
        dial.mainFab.performClick()
        await()
        dial.findViewById<FabWithLabelView>(R.id.fab_raw_score).fab.performClick()
        return nextActivity() as CreateRawScoreActivity
    }

    @Test
    @Config(qualifiers = "w480dp-h1600dp") // room for the lists below the headers
    fun createFromObjectiveDetailReturnsTheAssessmentAndOpensItInTheGrader() {
        val main = mainActivity()
        val create = openCreateForm(main)
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.exceeds_mastery_layout).visibility)
        create.findViewById<EditText>(R.id.title_edit_text).setText("Quick Check")
        create.findViewById<EditText>(R.id.total_score_edit_text).setText("20")
        create.findViewById<TextInputLayout>(R.id.exceeds_mastery_layout).editText!!.setText("19")
        create.findViewById<EditText>(R.id.mastery_score_edit_text).setText("16")
        create.findViewById<EditText>(R.id.near_mastery_score_edit_text).setText("12")
        create.findViewById<EditText>(R.id.score_all_edit_text).setText("15")
        create.findViewById<Button>(R.id.create_raw_score_save_button).performClick()
        // The form finishes once its save succeeds, and the server reads below rely on that.
        await { create.isFinishing }

        val stored = TestServer.server.table("assessments").map { it.asJsonObject }.first { it["title"].asString == "Quick Check" }
        // objective_id 15 comes from the objective detail that the form was opened on.
        assertEquals(15L, stored["objective_id"].asLong)
        assertEquals("{\"4\"=>\"19\", \"3\"=>\"16\", \"2\"=>\"12\", \"1\"=>\"0\"}", stored["cut_scores"].asString)
        // The score-all value 15 is stored for student 903 on the new assessment.
        assertEquals(15, score(stored["id"].asLong, 903)!!["value"].asInt)

        val result = shadowOf(create)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The finished form's result is delivered to MainActivity by hand, and MainActivity then
        // starts the grader on the created assessment.
        shadowOf(main).receiveResult(create.intent, result.resultCode, result.resultIntent)
        val grader = nextActivity() as RawScoreGraderActivity
        assertEquals("Quick Check", grader.gradable.title)
        await()
        // Back in MainActivity, the new title appears somewhere in the view tree; this find does
        // not check isShown.
        assertTrue(main.window.decorView.let { root -> find(root) { it is TextView && it.text.toString() == "Quick Check" } } != null)
    }

    @Test
    fun createFormRefusesAMissingCutScoreAndLeavesOutExceedsWithThreeLevels() {
        val main = mainActivity()
        // Dropping the fourth scale level of classroom 55 leaves three, so the form must hide the
        // exceeds field and store only levels 3 down to 1.
        TeacherManager.loggedInTeacher!!.getClassroomWithId("55")!!.scaleLevels.removeAt(3)
        val create = openCreateForm(main)
        assertEquals(View.GONE, create.findViewById<View>(R.id.exceeds_mastery_layout).visibility)
        // Records the table size before the refused save, for comparison after it.
        val count = TestServer.server.table("assessments").size()
        create.findViewById<EditText>(R.id.title_edit_text).setText("Three Levels")
        create.findViewById<EditText>(R.id.total_score_edit_text).setText("10")
        create.findViewById<EditText>(R.id.near_mastery_score_edit_text).setText("5")
        val save = create.findViewById<Button>(R.id.create_raw_score_save_button)
        save.performClick()
        // The real sleep gives any request sent off the main thread time to reach the server
        // before the count is checked.
        Thread.sleep(300); await()
        assertEquals(count, TestServer.server.table("assessments").size())
        assertFalse(create.isFinishing)
        await { create.findViewById<View>(R.id.busy_view) == null } // the form takes input again

        create.findViewById<EditText>(R.id.mastery_score_edit_text).setText("8")
        save.performClick()
        await { create.isFinishing }
        val stored = TestServer.server.table("assessments").map { it.asJsonObject }.first { it["title"].asString == "Three Levels" }
        // With three levels, the map holds mastery 8 at level 3, near mastery 5 at level 2 and 0
        // at level 1, with no level-4 entry.
        assertEquals("{\"3\"=>\"8\", \"2\"=>\"5\", \"1\"=>\"0\"}", stored["cut_scores"].asString)
    }
}
