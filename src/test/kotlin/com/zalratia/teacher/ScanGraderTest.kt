package com.zalratia.teacher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obdera.sdk.ReportActivity
import com.zalratia.teacher.edit_answers.EditAnswersActivity
import com.zalratia.teacher.edit_answers.ValidateObdeRaActivity
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.GraderFragment
import com.zalratia.teacher.grader.MCObdeRaWebView
import com.zalratia.teacher.grader.StudentDetailsFragment
import com.zalratia.teacher.grader.StudentPageAdapter
import com.zalratia.teacher.main.MainActivity
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ScanGraderTest {
    @Before
    fun setUp() {
        TestServer.use()
        ShadowLog.stream = System.out
    }

    private fun <T : Activity> started(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitUntil { intent = app.nextStartedActivity; intent?.component?.className == type.name }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun openGrader(testId: String = "MCQ7A1"): GradeActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.navView!!.menu.findItem(R.id.nav_test_id))
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<EditText>(R.id.test_id_edit_text).setText(testId)
        main.findViewById<View>(R.id.test_id_next_button).performClick()
        return started(GradeActivity::class.java)
    }

    private fun <T> views(root: View, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) out.add(type.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    private fun texts(root: View) = views(root, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    private fun grader(a: GradeActivity) = a.supportFragmentManager.findFragmentById(R.id.grader_grader_fragment) as GraderFragment

    private fun scanner(a: GradeActivity) = views(a.window.decorView, MCObdeRaWebView::class.java).last()

    private fun pageCalls(a: GradeActivity, url: String) {
        val web = scanner(a)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun scan(a: GradeActivity, json: String) = pageCalls(a, "js-frame:scanComplete:" + URLEncoder.encode(json, "UTF-8"))

    private fun layout(a: Activity) {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun score(studentId: Long) = TestServer.server.table("scores").map { it.asJsonObject }
        .firstOrNull { it["assessment_id"].asLong == 3001L && it["student_id"].asLong == studentId }

    private fun currentStudent(a: GradeActivity): String? {
        val pager = a.findViewById<ViewPager>(R.id.grader_view_pager)!!
        return ((pager.adapter as StudentPageAdapter).getItem(pager.currentItem) as StudentDetailsFragment).student?.displayName()
    }

    private fun drawerNames(a: GradeActivity) = views(a.window.decorView.findViewById<View>(R.id.student_drawer_recycler_view), TextView::class.java)
        .filter { it.id == R.id.student_row_name_text_view }.map { it.text.toString() }

    private fun tapDrawerRow(a: GradeActivity, name: String) {
        views(a.window.decorView.findViewById<View>(R.id.student_drawer_recycler_view), TextView::class.java).first { it.text == name }.let {
            var v: View = it; while ((v.parent as View).id != R.id.student_drawer_recycler_view) v = v.parent as View; v.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scanUnknownId() {
        val grader = openGrader()
        layout(grader)
        scan(grader, """{"obdera_id":4242,"answers":["B","D","T","AC"]}""")
        println("TEXTS " + visibleTexts(grader))
    }

    @Test
    fun multipleMarks() {
        val grader = openGrader()
        layout(grader)
        scan(grader, """{"obdera_id":1003,"answers":["B","AD","T","AC"]}""")
        val request = shadowOf(grader).nextStartedActivityForResult
        val validate = Robolectric.buildActivity(ValidateObdeRaActivity::class.java, request.intent).setup().get()
        layout(validate)
        println("VTEXTS " + texts(validate.window.decorView))
        val row = views(validate.window.decorView, TextView::class.java).first { it.text == "QUESTION 2" }.parent as View
        views(row, AnswerBubble::class.java).first { it.textView.text == "D" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
        waitUntil { validate.isFinishing }
        println("SCORE " + score(903))
        shadowOf(grader).receiveResult(request.intent, shadowOf(validate).resultCode, shadowOf(validate).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        layout(grader)
        println("TEXTS " + visibleTexts(grader) + " selected " + grader(grader).selectedStudent?.displayName())
    }

    @Test
    fun validationFailed() {
        val grader = openGrader()
        layout(grader)
        pageCalls(grader, "js-frame:scanValidationFailed:" + URLEncoder.encode("""{"bad_form":true}""", "UTF-8"))
        val request = shadowOf(grader).nextStartedActivityForResult
        val validate = Robolectric.buildActivity(ValidateObdeRaActivity::class.java, request.intent).setup().get()
        layout(validate)
        println("VTEXTS " + texts(validate.window.decorView))
        views(validate.window.decorView, EditText::class.java).first().setText("1003")
        validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
        layout(validate)
        println("VTEXTS2 " + texts(validate.window.decorView))
        for ((q, a) in listOf("QUESTION 1" to "B", "QUESTION 2" to "D")) {
            val row = views(validate.window.decorView, TextView::class.java).first { it.text == q }.parent as View
            views(row, AnswerBubble::class.java).first { it.textView.text == a }.performClick()
            layout(validate)
        }
        validate.findViewById<View>(R.id.validate_gc_save_button)!!.performClick()
        waitUntil { validate.isFinishing }
        println("SCORE " + score(903))
    }

    private fun sortBy(a: GradeActivity, option: String) {
        a.window.decorView.findViewById<View>(R.id.student_drawer_sort_layout).performClick()
        layout(a)
        views(a.window.decorView, TextView::class.java).first { it.text == option }.let { (it.parent as View).performClick() }
        layout(a)
    }

    @Test
    fun drawerAndSort() {
        val grader = openGrader()
        layout(grader)
        val drawerButton = { views(grader.window.decorView, View::class.java).first { it.id == R.id.student_info_drawer_button && it.isShown }.performClick(); layout(grader) }
        drawerButton()
        println("DRAWER " + drawerNames(grader))
        sortBy(grader, "Mastery to Remediation")
        println("DRAWER2 " + drawerNames(grader))
        tapDrawerRow(grader, "Lopez, Ava")
        println("CUR " + currentStudent(grader) + " " + grader(grader).selectedStudent?.displayName())
        drawerButton()
        sortBy(grader, "Student Name")
        println("DRAWER3 " + drawerNames(grader))
        tapDrawerRow(grader, "Kim, Ben")
        println("CUR2 " + currentStudent(grader) + " " + grader(grader).selectedStudent?.displayName())
    }

    @Test
    fun scoreReport() {
        val grader = openGrader()
        layout(grader)
        repeat(2) { grader.findViewById<View>(R.id.next_student_button)!!.performClick(); layout(grader) }
        println("CUR " + currentStudent(grader))
        val pager = grader.findViewById<ViewPager>(R.id.grader_view_pager)!!
        val page = ((pager.adapter as StudentPageAdapter).getItem(pager.currentItem) as StudentDetailsFragment).view!!
        val rv = page.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.score_report_recycler_view)
        println("RV " + rv.adapter?.itemCount + " h=" + rv.height + " w=" + rv.width + " children=" + rv.childCount)
        val cells = views(page.findViewById<View>(R.id.score_report_recycler_view), TextView::class.java)
        println("CELLS " + cells.map { it.text.toString() + (if (it.isShown) "" else "(hidden)") })
    }
}
