/*
 * Drives the grader's Evidence tab end to end under Robolectric against the test server. Each test
 * signs in, enters a test ID on MainActivity, catches the GradeActivity intent and builds that
 * activity, then pages to a student and selects the Evidence tab. Note and photo flows finish by
 * answering the activities the grader starts for a result: EvidenceActivity is built for real,
 * while camera and gallery answers are written by hand. Outcomes are checked on screen and in the
 * server's evidences table and S3 objects. setUp resets the process-wide evidence credentials and
 * FileProvider root cache so tests don't share them.
 */
package com.zalratia.teacher

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.zalratia.teacher.evidence.EvidenceActivity
import com.zalratia.teacher.grader.GradeActivity
import com.zalratia.teacher.grader.PhotoEvidenceHolder
import com.zalratia.teacher.grader.StudentDetailsFragment
import com.zalratia.teacher.grader.StudentPageAdapter
import com.zalratia.teacher.helpers.EvidenceCredentials
import com.zalratia.teacher.helpers.EvidenceService
import com.zalratia.teacher.main.MainActivity
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.singletons.APIClient
import java.io.File
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

/** Issue 8: evidence notes and photos on the scan grader, stored by the stub server and its S3. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class EvidenceTest {
    /**
     * A getter, so each access reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * PNG bytes used as every captured or picked photo; the upload tests compare the stored S3
     * object with these exact bytes, so any re-encoding before upload would fail them.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAYCAIAAAAUMWhjAAAAJElEQVR42mNwazpBU8QwasGoBaMWjFowasGoBaMWjFowNCwAAALIsD1OEhB5AAAAAElFTkSuQmCC")

    @Before
    fun setUp() {
        TestServer.use()
        // credentials are cached for the process: each test starts without them
        EvidenceService::class.java.getDeclaredField("evidenceCredentials").apply { isAccessible = true }.set(null, EvidenceCredentials())
        // the system creates the manifest's providers (Picasso's) when the app starts; Robolectric on first use
        // FileProvider keeps its roots for the process, and each test has new app folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Acquiring and closing a client only forces Picasso's provider to be created now; the
        // safe call skips this when no provider has that authority.
        app.contentResolver.acquireContentProviderClient("com.zalratia.teacher.com.squareup.picasso")?.close()
        // Robolectric's package manager starts empty, so a lookup for an image-capture activity
        // would find nothing without this entry.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Camera" }
        })
    }

    /**
     * Runs the tasks already due on the paused main looper; delayed posts need idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Hidden views are dropped, so text in unselected tabs or gone layouts can't satisfy an
     * assertion.
     */
    private fun texts(v: View) = views(v, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
    /**
     * Reads the server table afresh on each call, so polling loops see rows as they arrive; rows
     * are JSON objects filtered by their student_id.
     */
    private fun evidences(student: Long) = TestServer.server.table("evidences").map { it.asJsonObject }.filter { it["student_id"].asLong == student }

    /**
     * Asks the adapter for the fragment at the pager's current item, so after next-student taps it
     * returns the page now shown.
     */
    private fun page(a: GradeActivity) = a.findViewById<ViewPager>(R.id.grader_view_pager)!!.let { (it.adapter as StudentPageAdapter).getItem(it.currentItem) as StudentDetailsFragment }

    /** Opens MCQ7A1 from the Test ID screen, moves on [next] students and selects the Evidence tab. */
    private fun evidenceTab(next: Int): Pair<GradeActivity, View> {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls the drawer's selection handler directly instead of opening the drawer and tapping.
        main.onNavigationItemSelected(main.navView!!.menu.findItem(R.id.nav_test_id))
        idle()
        main.findViewById<EditText>(R.id.test_id_edit_text)!!.setText("MCQ7A1")
        main.findViewById<View>(R.id.test_id_next_button)!!.performClick()
        val started = shadowOf(app)
        var intent: Intent? = null
        // nextStartedActivity removes one intent per call, so any other activity started first is
        // discarded until the grader's intent turns up.
        waitUntil { intent = started.nextStartedActivity; intent?.component?.className == GradeActivity::class.java.name }
        // Built from the captured intent so the grader gets the extras the Test ID screen put in.
        val grader = Robolectric.buildActivity(GradeActivity::class.java, intent).setup().get()
        // Idles after each tap so one page change finishes before the next tap.
        repeat(next) { grader.findViewById<View>(R.id.next_student_button)!!.performClick(); idle() }
        page(grader).tabLayout!!.getTabAt(1)!!.select()
        idle()
        // Tab index 1 is the Evidence tab; its view is read after idling so its rows are bound.
        return grader to page(grader).evidenceFragment.view!!
    }

    private fun speedDial(tab: View, label: String) {
        // single() also asserts that the tab holds exactly one speed dial; the menu must be open
        // before its action items exist to be searched.
        views(tab, SpeedDialView::class.java).single().open()
        idle()
        // Actions are matched by their resolved label and the inner button is clicked, not the
        // labelled wrapper.
        views(tab, FabWithLabelView::class.java).first { it.speedDialActionItem.getLabel(it.context) == label }.fab.performClick()
        idle()
    }

    /**
     * Pops started-for-result requests until one targets [type]; passing Activity::class.java
     * accepts the first request and builds nothing, which is how outside apps such as the camera
     * are answered.
     */
    private fun <T : Activity> forResult(grader: GradeActivity, type: Class<T>, answer: (T?, Intent) -> Pair<Int, Intent?>) {
        // The sequence ends at the first null, so when no request matches, first throws
        // NoSuchElementException.
        val request = generateSequence { shadowOf(grader).nextStartedActivityForResult }.first { it.intent.component?.className == type.name || type == Activity::class.java }
        // The in-app screen is set up and idled before [answer] runs, so its views are ready to
        // use.
        val activity = if (type == Activity::class.java) null else Robolectric.buildActivity(type, request.intent).setup().get().also { idle() }
        val (code, data) = answer(activity, request.intent)
        // The result is delivered against the original request intent, so the grader's request
        // code matches.
        shadowOf(grader).receiveResult(request.intent, code, data)
        idle()
    }

    /** Notes tab of the evidence screen: types the note and taps Save. */
    private fun writeNote(screen: EvidenceActivity?, note: String): Pair<Int, Intent?> {
        // single() fails unless the screen shows exactly one EditText.
        val edit = views(screen!!.window.decorView, EditText::class.java).single()
        edit.setText(note)
        // The Save button is found by its text, ignoring case.
        views(screen.window.decorView, TextView::class.java).first { it.text.toString().equals("Save", true) }.performClick()
        // Whatever result the screen set on Save; the intent is null if it set none.
        return shadowOf(screen).resultCode to shadowOf(screen).resultIntent
    }

    /** Answers the camera intent as a camera app does: the picture goes to the file behind EXTRA_OUTPUT. */
    private fun takePhoto(grader: GradeActivity, tab: View) {
        speedDial(tab, "Photos")
        // The photo source sheet is the newest dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.evidence_bottom_sheet_camera).performClick()
        forResult(grader, Activity::class.java) { _, intent ->
            val uri = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.zalratia.teacher.fileprovider", uri.authority)
            // Writes the picture where FileProvider maps the uri: the app's external Pictures
            // folder under the uri's last path segment.
            File(grader.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(png)
            // The camera reports only success, because the photo is already in the output file.
            Activity.RESULT_OK to Intent()
        }
    }

    @Test
    fun evidenceTabListsTheStudentsNoteAndPhoto() {
        // Two next taps reach the third student, whose stored evidence holds a note and a photo.
        val (_, tab) = evidenceTab(2)
        assertTrue(texts(tab).containsAll(listOf("Showed all her work on question 2.", "Photo", "Notes")))
        // the thumbnail (8x6) comes from the stub's S3 through Picasso
        waitUntil { views(tab, ImageView::class.java).any { ((it.drawable as? BitmapDrawable)?.bitmap?.width ?: 0) == 8 } }
    }

    @Test
    fun photoRowReboundToAPictureInMemoryKeepsIt() {
        val (_, tab) = evidenceTab(2)
        val list = tab.findViewById<RecyclerView>(R.id.evidence_recycler_view)
        // Exactly one bound row must be a photo holder; that is the row rebound below.
        val row = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.filterIsInstance<PhotoEvidenceHolder>().single()
        // a thumbnail not yet cached is still loading when the row is rebound
        row.bindEvidence(Evidence().apply { evidenceType = 1; thumbnailUrl = TestServer.server.baseUrl() + "/s3/evidence-uploads/901_20240903_100500_thumbnail.jpg?" + System.nanoTime() }, null)
        // Rebinding the same row to a 2x2 bitmap in memory must cancel or outrank the fetch still
        // pending.
        row.bindEvidence(Evidence().apply { evidenceType = 1; tempBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888) }, null)
        // Picasso's dispatcher delivers its batch on the looper clock
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        // If the late fetch had reached the row, its wider bitmap would replace the 2-pixel one.
        assertEquals(2, (row.itemView.findViewById<ImageView>(R.id.evidence_image_view).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun noteIsCreatedEditedAndArchived() {
        // No next taps: the first student, whose server rows are those with student id 903.
        val (grader, tab) = evidenceTab(0)
        speedDial(tab, "Notes")
        forResult(grader, EvidenceActivity::class.java) { screen, _ -> writeNote(screen, "Checked her steps") }
        waitUntil { texts(tab).contains("Checked her steps") }
        // single() shows the save made one row; its id is kept to prove the edit below changes
        // that row.
        val id = evidences(903).single()["id"].asLong
        views(tab, View::class.java).first { it.id == R.id.evidence_edit_button }.performClick()
        idle()
        forResult(grader, EvidenceActivity::class.java) { screen, _ ->
            assertEquals("Checked her steps", views(screen!!.window.decorView, EditText::class.java).single().text.toString())
            writeNote(screen, "Checked every step")
        }
        waitUntil { texts(tab).contains("Checked every step") }
        // Same id with the new text: the edit updated the row instead of adding one.
        assertEquals(id to "Checked every step", evidences(903).single().let { it["id"].asLong to it["note"].asString })
        views(tab, View::class.java).first { it.id == R.id.evidence_remove_button }.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Archiving keeps the row and sets its archived flag, so single() still finds it.
        waitUntil { evidences(903).single()["archived"].asBoolean }
        // the stub stores the archive before the app's callback rebinds the tab
        waitUntil { idle(); tab.findViewById<View>(R.id.no_evidence_card).isShown }
    }

    @Test
    fun cameraPhotoIsUploadedToS3AndStored() {
        val (grader, tab) = evidenceTab(0)
        takePhoto(grader, tab)
        // the upload's progress drives the grader's bar (read between the main thread's tasks)
        var most = 0
        val main = shadowOf(Looper.getMainLooper())
        // Thirty-second deadline for the evidence row to appear.
        val end = System.currentTimeMillis() + 30_000
        while (evidences(903).isEmpty() && System.currentTimeMillis() < end) {
            // Tasks run one at a time so the bar is read between them; idle() would run them all
            // and leave only the final value to read.
            while (!main.isIdle) { main.runOneTask(); most = maxOf(most, page(grader).progressBar!!.progress) }
            // Sleeping lets the background upload progress between drains.
            Thread.sleep(20)
        }
        // Reaching 100 shows the progress callbacks reported the whole upload.
        assertEquals(100, most)
        val stored = evidences(903).single()
        // Type 1 is the type photo rows use in this file.
        assertEquals(1, stored["evidence_type"].asInt)
        // The stored url names the S3 key under the evidence-uploads bucket.
        assertArrayEquals(png, TestServer.server.s3Object("evidence-uploads/" + stored["url"].asString))
        // The thumbnail is uploaded on its own and may land after the row, so it is waited for.
        waitUntil { TestServer.server.s3Object("evidence-uploads/" + stored["thumbnail_url"].asString) != null }
        waitUntil { texts(tab).contains("Photo") }
    }

    @Test
    fun libraryPhotoIsUploadedToS3AndStored() {
        val (grader, tab) = evidenceTab(0)
        // the gallery app answers the MediaStore query with the picked file's path
        val picked = File(app.filesDir, "IMG_0001.png").apply { writeBytes(png) }
        ShadowContentResolver.registerProviderInternal("gallery.test", object : ContentProvider() {
            override fun onCreate() = true
            // Answers any query with one row holding the picked file's path.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply { addRow(arrayOf(picked.path)) }
            override fun getType(uri: Uri) = "image/png"
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        speedDial(tab, "Photos")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.evidence_bottom_sheet_library).performClick()
        // Skips other started requests until the ACTION_PICK one.
        val pick = generateSequence { shadowOf(grader).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_PICK }
        assertEquals("image/*", pick.intent.type)
        // The data uri uses the authority registered above, so the app's lookup reaches that
        // provider.
        shadowOf(grader).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery.test/images/1")))
        // Waits up to 30 seconds for the upload to store a row.
        waitUntil(30) { evidences(903).isNotEmpty() }
        val stored = evidences(903).single()
        assertEquals(1, stored["evidence_type"].asInt)
        assertArrayEquals(png, TestServer.server.s3Object("evidence-uploads/" + stored["url"].asString))
    }

    @Test
    fun evidenceScreenShowsThePhotoAndSavesTheNote() {
        val (grader, tab) = evidenceTab(2)
        var row: View = views(tab, TextView::class.java).first { it.text == "Photo" }
        // Climbs to the first ancestor that handles clicks; with none, the cast to View fails at
        // the root.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        idle()
        forResult(grader, EvidenceActivity::class.java) { screen, _ ->
            val photo = views(screen!!.window.decorView, PhotoView::class.java).single()
            // The full picture loads asynchronously into the PhotoView; width 8 shows it arrived.
            waitUntil { ((photo.drawable as? BitmapDrawable)?.bitmap?.width ?: 0) == 8 }
            // Page 1 of the evidence screen is its note page.
            screen.findViewById<ViewPager>(R.id.evidence_view_pager)!!.currentItem = 1
            idle()
            // The photo's existing note is shown for editing.
            assertEquals("Showed all her work on question 2.", views(screen.window.decorView, EditText::class.java).single().text.toString())
            writeNote(screen, "Showed all her work.")
        }
        // Evidence 8001 is that photo's row; the note is saved onto it.
        waitUntil { evidences(901).first { it["id"].asLong == 8001L }["note"].asString == "Showed all her work." }
        // Two rows for the student before and after: saving the note added none.
        assertEquals(2, evidences(901).size)
    }

    @Test
    fun recreatedEvidenceScreenStillSavesTheTypedNote() {
        // recreate() after setup stands in for a rotation; no extras are passed, so the screen
        // starts empty.
        val screen = Robolectric.buildActivity(EvidenceActivity::class.java).setup().recreate().get()
        screen.findViewById<ViewPager>(R.id.evidence_view_pager)!!.currentItem = 1 // starts editing the note
        idle()
        // The typed note must survive recreation and come back in the result's note extra.
        assertEquals("After rotation", writeNote(screen, "After rotation").second!!.getStringExtra("note"))
    }

    @Test
    fun newCameraPhotoReplacesTheStoredOne() {
        val old = File(app.filesDir, "old.png").apply { writeBytes(png) }
        // An existing photo evidence whose temporary file is old.png, so the new capture has a
        // photo to replace.
        val stored = Evidence.newInstance(1, 3001, 903).apply { tempBitmapPath = old.path }
        // The screen reads its evidence from an ArrayList extra named evidence.
        val screen = Robolectric.buildActivity(EvidenceActivity::class.java, Intent().putExtra("evidence", arrayListOf(stored))).setup().get()
        idle()
        screen.findViewById<View>(R.id.evidence_add_photo_button)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.evidence_bottom_sheet_camera).performClick()
        // Here the evidence screen itself starts the camera, so the request is taken from it
        // rather than from the grader.
        val camera = shadowOf(screen).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!).writeBytes(png)
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        idle()
        // The saved result must name the new capture's file, not old.png.
        assertEquals(uri.lastPathSegment, File(writeNote(screen, "New photo").second!!.getStringExtra("photo_file_path")!!).name)
    }

    private fun uploadFails(grader: GradeActivity, tab: View) {
        takePhoto(grader, tab)
        // The error may appear anywhere in the grader's window, so the whole decor view is
        // searched.
        waitUntil(30) { texts(grader.window.decorView).contains("There was an error saving the evidence. Please try again later.") }
        // A failed upload must not store an evidence row.
        assertTrue(evidences(903).isEmpty())
    }

    @Test
    fun expiredOrRefusedCredentialsStopTheUpload() {
        // First attempt: the server reports the evidence session as expired.
        TestServer.server.setEvidenceSessionExpired(true)
        val (grader, tab) = evidenceTab(0)
        uploadFails(grader, tab)
        TestServer.server.setEvidenceSessionExpired(false)
        // Second attempt: with expiry off and cookies cleared, the request goes out with no
        // session.
        APIClient.clearCookies()
        uploadFails(grader, tab)
    }

    @Test
    fun s3ErrorShowsTheSnackbar() {
        val (grader, tab) = evidenceTab(0)
        // Valid-looking credentials that expire an hour from now, so they are used rather than
        // refreshed, pointing S3 at an address the upload can't connect to.
        val creds = EvidenceCredentials("KEY", "secret", "token", java.util.Date(System.currentTimeMillis() + 3600_000L), "evidence-uploads", null, "http://127.0.0.1:1/s3", "us-east-1")
        // Replaces the process-wide cached credentials set in setUp.
        EvidenceService::class.java.getDeclaredField("evidenceCredentials").apply { isAccessible = true }.set(null, creds)
        uploadFails(grader, tab)
    }
}
