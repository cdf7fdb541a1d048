/*
 * Hosts a two-tab pager of photo and note evidence and returns the user's edits to the caller. On
 * creation it reads the intent's evidence list, binds each note or photo to the adapter's
 * fragments, and opens the requested tab. Photos from the camera or the gallery come back through
 * onActivityResult, which wraps each one in a new type-1 Evidence and binds it to the photos
 * fragment. Save puts the note text, the original note evidence if there is one, and the photos
 * fragment's file path into the result intent before finishing. Cancel finishes without setting a
 * result.
 */
package com.zalratia.teacher.evidence

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.helpers.EvidenceHelper
import com.zalratia.teacher.helpers.GALLERY_REQUEST
import com.zalratia.teacher.helpers.REQUEST_IMAGE_CAPTURE
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.utilities.dismissKeyboard
import com.zalratia.teacher.utilities.LOG_TAG

import java.io.File

class EvidenceActivity : AppCompatActivity(), NotesFragment.OnFragmentInteractionListener{

    private var mPagerAdapter: EvidencePageAdapter? = null
    private lateinit var viewPager: ViewPager
    private var tabLayout: TabLayout? = null
    /**
     * The last type-0 evidence read from the intent, sent back on save as original_note_evidence;
     * it stays null when no note was passed in.
     */
    private var editNoteEvidence: Evidence? = null
    /**
     * Holds the most recent photo evidence built in onActivityResult.
     */
    private var evidence: Evidence? = null
    /**
     * Holds the file resolved from the gallery URI.
     */
    private var currentFile: File? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evidence)


        viewPager = findViewById(R.id.evidence_view_pager)
        // The adapter is created before the extras are read, because the binding below goes
        // through its fragment fields.
        mPagerAdapter = EvidencePageAdapter(supportFragmentManager)
        viewPager.adapter = mPagerAdapter
        tabLayout = findViewById(R.id.evidence_tab_layout)
        tabLayout?.setupWithViewPager(viewPager)



        intent.extras?.let { bundle ->
            val evidences = bundle.getParcelableArrayList<Evidence>("evidence")
            // getInt returns 0 when the key is absent, so the Photos tab is the default.
            val tabIndex = bundle.getInt("tab_index")
            // When several notes are passed, each one overwrites the last, so the final note wins
            // both in the fragment and in editNoteEvidence.
            evidences?.forEach { evidence ->
                // Type 0 is a note, type 1 is a photo
                if(evidence.evidenceType == 0) {
                    mPagerAdapter?.notesFragment?.bindEvidence(evidence)
                    editNoteEvidence = evidence
                } else if (evidence.evidenceType == 1) {
                    mPagerAdapter?.photosFragment?.bindEvidence(evidence)
                }
            }

            // Passing false skips the scroll animation. The keyboard auto-shows only when the
            // pager opens on Notes (index 1).
            viewPager.setCurrentItem(tabIndex, false)
            mPagerAdapter?.notesFragment?.setShouldAutoShowKeyboard(tabIndex == 1)

        }

        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            // Page 0 is Photos, so the keyboard is hidden there; any other page is Notes, which
            // takes focus and shows the keyboard.
            override fun onPageSelected(position: Int) {
                if(position == 0) {
                    dismissKeyboard()
                }
                else {
                    mPagerAdapter?.notesFragment?.startEditing()
                }
            }

            override fun onPageScrollStateChanged(state: Int) { }
        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The captured image is read back from the path the photos fragment reports, and the
            // whole file is decoded into tempBitmap.
            val photoFilePath = mPagerAdapter?.photosFragment?.getPhotoFilePath()
            val imageFile: File?
            if (photoFilePath != null) {
                imageFile = File(photoFilePath)
                evidence = Evidence.newInstance(1, null, null)
                evidence?.tempBitmap = BitmapFactory.decodeFile(imageFile.path)
                evidence?.tempBitmapPath = imageFile.path
                evidence?.let { mPagerAdapter?.photosFragment?.bindEvidence(it) }

            }else handleUploadError()
        }
        if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK){
            val imageUri = data?.data
            // The gallery content URI is turned into a filesystem path through EvidenceHelper
            // before the file is decoded.
            val file = EvidenceHelper.getRealPathFromURI(this, imageUri!!)
            this.currentFile = File(file)

            evidence = Evidence.newInstance(1, null, null)
            if(currentFile != null){
                evidence?.tempBitmap = BitmapFactory.decodeFile(currentFile?.path)
                evidence?.tempBitmapPath = currentFile?.path
            }

            evidence?.let { mPagerAdapter?.photosFragment?.bindEvidence(it) }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onSaveClicked(view: View) {

        val data = Intent()
        // getNote returns null for empty text, so an empty field sends no note text.
        data.putExtra("note", mPagerAdapter?.notesFragment?.getNote())
        editNoteEvidence?.let { data.putExtra("original_note_evidence", it) }
        data.putExtra("photo_file_path", mPagerAdapter?.photosFragment?.getPhotoFilePath())

        // RESULT_OK is set even when no note or photo was entered.
        setResult(RESULT_OK, data)
        Log.v(LOG_TAG, "Save clicked by view: $view")
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onCancelClicked(view: View) {
        Log.v(LOG_TAG, "Cancel clicked by view: $view")
        finish()
    }

    private fun handleUploadError() {

    }

    override fun onFragmentInteraction(uri: Uri) {

    }


}
