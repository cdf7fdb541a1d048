package com.zalratia.teacher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.zalratia.teacher.evidence.EvidenceActivity
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.StudentDetailsFragment
import com.zalratia.teacher.grader.StudentPageAdapter
import com.zalratia.teacher.main.MainActivity
import java.util.Base64
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class EvidenceTest {
    @Before
    fun setUp() {
        TestServer.use()
        ShadowLog.stream = System.out
        // the system creates the manifest's providers when the app starts; Robolectric on first use
        println("PROV " + RuntimeEnvironment.getApplication().packageManager.resolveContentProvider("com.zalratia.teacher.com.squareup.picasso", 0) + " " + RuntimeEnvironment.getApplication().packageManager.resolveContentProvider("com.zalratia.teacher.fileprovider", 0))
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.zalratia.teacher.com.squareup.picasso")?.close()
    }

    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAYCAIAAAAUMWhjAAAAJElEQVR42mNwazpBU8QwasGoBaMWjFowasGoBaMWjFowNCwAAALIsD1OEhB5AAAAAElFTkSuQmCC")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> started(type: Class<T>): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitUntil { intent = app.nextStartedActivity; intent?.component?.className == type.name }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun openGrader(): GradeActivity {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.navView!!.menu.findItem(R.id.nav_test_id))
        idle()
        main.findViewById<EditText>(R.id.test_id_edit_text)!!.setText("MCQ7A1")
        main.findViewById<View>(R.id.test_id_next_button)!!.performClick()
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

    private fun page(a: GradeActivity): StudentDetailsFragment {
        val pager = a.findViewById<ViewPager>(R.id.grader_view_pager)!!
        return (pager.adapter as StudentPageAdapter).getItem(pager.currentItem) as StudentDetailsFragment
    }

    private fun texts(v: View) = views(v, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    private fun evidenceTab(a: GradeActivity, next: Int): View {
        repeat(next) { a.findViewById<View>(R.id.next_student_button)!!.performClick(); idle() }
        val tabs = page(a).tabLayout!!
        tabs.getTabAt(1)!!.select()
        idle()
        return page(a).evidenceFragment.view!!
    }

    @Test
    fun listsSeedEvidence() {
        val grader = openGrader()
        val ev = evidenceTab(grader, 2)
        idle()
        println("EVTEXTS " + texts(ev))
        Thread.sleep(3000); idle()
        val iv = views(ev, android.widget.ImageView::class.java).map { it.id.toString() + ":" + it.drawable + ":" + (it.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.let { b -> "" + b.width + "x" + b.height + " " + shadowOf(b).createdFromPath + shadowOf(b).description } }
        println("IMAGES " + iv)
    }

    @Test
    fun addNote() {
        val grader = openGrader()
        val ev = evidenceTab(grader, 0)
        val dial = views(ev, SpeedDialView::class.java).first()
        dial.open(); idle()
        println("FABS " + views(ev, FabWithLabelView::class.java).map { it.speedDialActionItem.getLabel(it.context) })
        views(ev, FabWithLabelView::class.java).first { it.speedDialActionItem.getLabel(it.context) == "Notes" }.fab.performClick(); idle()
        val request = shadowOf(grader).nextStartedActivityForResult
        println("REQ " + request.intent + " " + request.requestCode)
        val notes = Robolectric.buildActivity(EvidenceActivity::class.java, request.intent).setup().get()
        idle()
        views(notes.window.decorView, EditText::class.java).first().setText("Checked his steps")
        views(notes.window.decorView, TextView::class.java).first { it.text.toString().equals("Save", true) }.performClick()
        println("RES " + shadowOf(notes).resultCode + " " + shadowOf(notes).resultIntent?.extras?.keySet())
        shadowOf(grader).receiveResult(request.intent, shadowOf(notes).resultCode, shadowOf(notes).resultIntent)
        waitUntil { TestServer.server.table("evidences").size() > 2 }
        idle()
        println("STORED " + TestServer.server.table("evidences"))
        println("EVTEXTS " + texts(ev))
    }

    @Test
    fun addPhotoFromCamera() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Camera" }
        })
        val grader = openGrader()
        val ev = evidenceTab(grader, 0)
        views(ev, SpeedDialView::class.java).first().open(); idle()
        views(ev, FabWithLabelView::class.java).first { it.speedDialActionItem.getLabel(it.context) == "Photos" }.fab.performClick(); idle()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.evidence_bottom_sheet_camera).performClick(); idle()
        val request = shadowOf(grader).nextStartedActivityForResult
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        println("REQ " + request.intent + " " + uri)
        java.io.File(grader.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(png)
        shadowOf(grader).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil(30) { TestServer.server.table("evidences").size() > 2 }
        idle()
        println("STORED " + TestServer.server.table("evidences"))
        println("EVTEXTS " + texts(ev))
    }
}
