/*
 * Hosts a raw-score grading screen for one gradable, looked up from TeacherManager's cache by the
 * access hash passed in the intent. onCreate wires the views in a fixed order, then bindGradable
 * pushes the gradable to the grader fragment, the student drawer fragment and the toolbar's
 * scale-level strip. A slide-down editor changes the title and cut scores. Saving posts them
 * through APIClient, fetches the gradable again, caches it and rebinds it. A student drawer is
 * moved into the window's decor view so it overlays the whole screen. Evidence upload callbacks
 * drive the grader fragment's progress bar.
 */
package com.zalratia.teacher.raw_grader

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.zalratia.teacher.CircleView
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.EvidenceFragment
import com.zalratia.teacher.grader.StudentDrawerFragment
import com.zalratia.teacher.grader.StudentInfoFragment
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.models.Teacher
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.CreateRawScoreCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TeacherRefreshCallback
import com.zalratia.teacher.singletons.TestIDCallback
import com.zalratia.teacher.utilities.dismissKeyboard
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView
import com.zalratia.teacher.utilities.toPixels
import java.io.IOException
import okhttp3.Call

/**
 * Acts as the listener for the grader, student info, student drawer and evidence fragments. Only
 * some of those callbacks do anything here.
 */
class RawScoreGraderActivity : AppCompatActivity(), RawScoreGraderFragment.OnRawGraderFragmentInteractionListener, StudentInfoFragment.OnFragmentInteractionListener, StudentDrawerFragment.OnFragmentInteractionListener, EvidenceFragment.OnEvidenceFragmentUpdateListener {

    /**
     * Set in onCreate from TeacherManager.cachedGradables. bindGradable does not replace it, so
     * later saves still read this instance's ids and access hash.
     */
    lateinit var gradable: Gradable
    /**
     * Found by id in the layout. Every use goes through a safe call, so a missing fragment
     * silently does nothing.
     */
    private var rawScoreGraderFragment: RawScoreGraderFragment? = null
    private var toolbarTextView: TextView? = null
    private var scaleLevelLayout: LinearLayout? = null
    private lateinit var fieldsContainer: LinearLayout
    private lateinit var titleEditText: EditText
    private lateinit var totalScoreEditText: EditText
    private lateinit var exceedsMasteryTextInputLayout: TextInputLayout
    private lateinit var masteryScoreEditText: EditText
    private lateinit var nearMasteryScoreEditText: EditText
    private lateinit var scoreAllEditText: EditText
    private lateinit var editorBackground: View
    private var rawScoreEditorContainer: FrameLayout? = null
    private var drawerFragment: StudentDrawerFragment? = null
    private var drawerBackground: View? = null
    private var drawerContainer: FrameLayout? = null
    private lateinit var rootView: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_raw_score_grader)
        val toolbar = findViewById<Toolbar>(R.id.raw_grader_toolbar)
        val appBarLayout = findViewById<AppBarLayout>(R.id.raw_grader_app_bar_layout)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbarTextView = toolbar.findViewById(R.id.toolbar_custom_title_text_view)

        rawScoreGraderFragment =
                supportFragmentManager.findFragmentById(R.id.raw_score_grader_fragment)
                        as RawScoreGraderFragment?

        val accessHash = intent.getStringExtra("gradable_access_hash")
        // The cast throws if no gradable is cached under the extra, including when the extra is
        // absent and the key is null.
        gradable = TeacherManager.cachedGradables[accessHash] as Gradable
        scaleLevelLayout = appBarLayout.findViewById<LinearLayout>(R.id.toolbar_scale_level_layout)
        fieldsContainer = findViewById(R.id.raw_score_fields_container)
        titleEditText = findViewById(R.id.title_edit_text)
        totalScoreEditText = findViewById(R.id.total_score_edit_text)
        exceedsMasteryTextInputLayout = findViewById(R.id.exceeds_mastery_layout)
        masteryScoreEditText = findViewById(R.id.mastery_score_edit_text)
        nearMasteryScoreEditText = findViewById(R.id.near_mastery_score_edit_text)
        scoreAllEditText = findViewById(R.id.score_all_edit_text)
        // Must run before fillRawScoreFields, which reads the exceeds-mastery field's visibility
        // to choose its cut-score indexes.
        setupRawScoreEditor()
        fillRawScoreFields(gradable)
        val editButton = findViewById<TextView>(R.id.edit_button)
        editButton.setOnClickListener {
            toggleRawScoreEditor()
        }

        drawerFragment = supportFragmentManager.findFragmentById(R.id.grader_student_drawer_fragment) as StudentDrawerFragment?
        setupStudentDrawer()
        // Starts on the first sorted student, or null when the gradable has no students.
        rawScoreGraderFragment?.selectedStudent = gradable.sortedStudents.firstOrNull()
        rawScoreGraderFragment?.setListener(this)
        rootView = findViewById(R.id.root_view)
        // Runs after rootView is set, so later snackbars have a parent.
        bindGradable(gradable)
        dismissKeyboard()
    }

    /**
     * Fans one gradable out to both fragments and the toolbar strip. It is called again with the
     * re-fetched gradable after a save.
     */
    fun bindGradable(gradable: Gradable) {
        rawScoreGraderFragment?.bindGradable(gradable)
        drawerFragment?.bindGradable(gradable)
        fillScaleLevelLayout(gradable)
    }

    private fun fillRawScoreFields(gradable: Gradable) {
        titleEditText.setText(gradable.title, TextView.BufferType.EDITABLE)
        totalScoreEditText.setText(gradable.totalPossiblePoints.toString(), TextView.BufferType.NORMAL)
        totalScoreEditText.isEnabled = false
        // Cut scores run from the highest level down: exceeds mastery first when that field is
        // shown, then mastery, then near mastery. A missing cut score shows as the text "null".
        val cutScores = gradable.assessments.firstOrNull()?.getCutScores()
        // For example, with four scale levels the exceeds field is visible and the cut scores are
        // [exceeds, mastery, near], so mastery reads index 1 and near reads index 2. With three
        // levels it is hidden, so mastery reads 0 and near reads 1.
        val masteryIndex = if (exceedsMasteryTextInputLayout.visibility == View.VISIBLE) 1 else 0
        // When the exceeds field is hidden this still writes the first cut score into it, but that
        // value is never sent on save.
        exceedsMasteryTextInputLayout.editText?.setText(cutScores?.firstOrNull()?.score.toString(), TextView.BufferType.EDITABLE)
        masteryScoreEditText.setText(cutScores?.getOrNull(masteryIndex)?.score.toString(), TextView.BufferType.EDITABLE)
        nearMasteryScoreEditText.setText(cutScores?.getOrNull(masteryIndex + 1)?.score.toString(), TextView.BufferType.EDITABLE)
    }

    fun saveRawScoreEdits() {
        dismissKeyboard()
        // Scores are sent lowest level first: near, mastery, then exceeds when shown. This is the
        // reverse of the display order in fillRawScoreFields.
        val scores = mutableListOf(nearMasteryScoreEditText.text.toString(), masteryScoreEditText.text.toString())
        if (exceedsMasteryTextInputLayout.visibility == View.VISIBLE) {
            scores.add(exceedsMasteryTextInputLayout.editText?.text.toString())
        }
        showBusyView()
        val errorSnackbar =
            Snackbar.make(rootView, "There was an updating the assessment. Please try again later.", Snackbar.LENGTH_LONG)
        // Needs at least one assessment, since first() throws on an empty list. The objective id
        // and notes are resent unchanged from that assessment.
        APIClient.saveRawScoreAssessment(gradable.assessments.first().id,
                titleEditText.text.toString(),
                scores,
                scoreAllEditText.text.toString().toIntOrNull(),
                gradable.totalPossiblePoints,
                gradable.classroomId,
                gradable.assessments.first().objectiveId,
                gradable.assessments.first().notes,
                object : CreateRawScoreCallback {
                    // After the save succeeds, the gradable is fetched again by access hash. The
                    // new copy is cached under the current access hash and rebound. The busy view
                    // stays up until the teacher refresh reports back, whether or not it
                    // succeeded.
                    override fun onSuccess(jsonString: String) {
                        APIClient.getAssessmentFromAccessHash(gradable.accessHash, object : TestIDCallback {
                            override fun onSuccess(testIDGradable: Gradable, jsonString: String, call: Call) {
                                TeacherManager.cachedGradables[this@RawScoreGraderActivity.gradable.accessHash] = testIDGradable
                                bindGradable(testIDGradable)
                                TeacherManager.refreshTeacher(object : TeacherRefreshCallback {
                                    override fun refreshResult(teacher: Teacher?, success: Boolean) {
                                        hideBusyView()
                                    }
                                })
                            }

                            // A failed re-fetch uses the same snackbar as a failed save, even
                            // though the save itself went through.
                            override fun onFailure(e: IOException, call: Call) {
                                errorSnackbar.show()
                                hideBusyView()
                            }
                        })
                        // Starts closing right after the re-fetch is requested; it does not wait
                        // for its result.
                        closeRawScoreEditor()
                    }

                    override fun onFailure(e: IOException, call: Call) {
                        hideBusyView()
                        errorSnackbar.show()
                    }
                })
    }

    /**
     * The exceeds-mastery field shows only for classrooms with more than three scale levels. With
     * no classroom, the layout's own visibility stays.
     */
    fun setupRawScoreEditor() {
        gradable.classroom?.let { classroom ->
            exceedsMasteryTextInputLayout.visibility = if (classroom.scaleLevels.size > 3) { View.VISIBLE } else { View.GONE }
        }
        findViewById<TextInputLayout>(R.id.notes_layout).visibility = View.GONE
        findViewById<Button>(R.id.raw_score_save_button).setOnClickListener {
            saveRawScoreEdits()
        }
        editorBackground = findViewById(R.id.raw_score_editor_background)
        editorBackground.setOnClickListener {
            closeRawScoreEditor()
        }
        // Starts the editor hidden. Before the first layout its height is 0, so the slide offset
        // is 0, but the end action still sets it GONE.
        closeRawScoreEditor()
    }

    fun toggleRawScoreEditor() {
        // The container stays VISIBLE until the close animation ends, so a tap during that time
        // reopens the editor.
        if (fieldsContainer.visibility == View.VISIBLE) {
            closeRawScoreEditor()
        } else {
            openRawScoreEditor()
        }
    }

    fun openRawScoreEditor() {
        // Posted to the UI thread so the method can be called from any thread. The background
        // fades from 0 to 1 while the fields slide back to translationY 0.
        runOnUiThread {
            fieldsContainer.visibility = View.VISIBLE
            fieldsContainer.bringToFront()
            editorBackground.visibility = View.VISIBLE
            editorBackground.alpha = 0f
            editorBackground.animate()?.alpha(1f)?.setDuration(300)?.start()
            fieldsContainer.animate()?.translationY(0f)?.setDuration(300)?.start()
        }
    }

    fun closeRawScoreEditor() {
        runOnUiThread {
            dismissKeyboard()
            editorBackground.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
                editorBackground.visibility = View.GONE
            }?.start()
            // Slides the fields up by their own height, which moves them out of view, then hides
            // them once the animation finishes.
            fieldsContainer.animate()?.translationY(-fieldsContainer.height.toFloat())?.setDuration(300)?.withEndAction {
                fieldsContainer.visibility = View.GONE
            }?. start()
        }

    }

    /**
     * Detaches the drawer and its dim background from the layout and re-adds them to the window's
     * decor view, so they cover the whole window, toolbar included.
     */
    fun setupStudentDrawer() {
        val rootView = window.decorView.rootView as ViewGroup
        drawerContainer = findViewById(R.id.grader_student_drawer_container)
        val drawerParent = drawerContainer!!.parent as ViewGroup
        drawerParent.removeView(drawerContainer)
        drawerBackground = findViewById(R.id.grader_student_drawer_background)
        drawerBackground?.setOnClickListener {
            closeStudentDrawer()
        }
        drawerParent.removeView(drawerBackground)
        // The background is added before the container, so the container, added later, is drawn
        // above it.
        rootView.addView(drawerBackground,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Leaves a strip of 56 (converted by toPixels) on the right uncovered by the drawer. The
        // bottom margin keeps it above the system navigation bar when that dimension exists.
        val rightMargin = 56.toPixels()
        val params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                this.rightMargin = rightMargin
                val navigationBarResourceId =
                    resources.getIdentifier("navigation_bar_height", "dimen", "android")
                if (navigationBarResourceId > 0) {
                    bottomMargin = resources.getDimensionPixelSize(navigationBarResourceId)
                }
            }
        rootView.addView(drawerContainer, params)
        // The drawer's width is only known after layout. Once it is positive, the drawer is closed
        // again so it slides fully off-screen, and the listener removes itself so this runs once.
        drawerContainer?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if ((drawerContainer?.width ?: 0) > 0) {
                    closeStudentDrawer()
                    drawerContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        })
        // Hides the drawer right away. Its width may still be 0, which is why the layout listener
        // above closes it again.
        closeStudentDrawer()
    }

    override fun onStudentInfoDrawerPressed(button: ImageButton?) {
        if (studentDrawerIsOpen()) {
            closeStudentDrawer()
        } else {
            openStudentDrawer()
        }
    }

    fun studentDrawerIsOpen(): Boolean {
        // Open means the container is VISIBLE. This stays true during the close animation, until
        // its end action runs.
        return drawerContainer?.visibility == View.VISIBLE
    }

    fun openStudentDrawer() {
        drawerContainer?.visibility = View.VISIBLE
        drawerBackground?.visibility = View.VISIBLE
        drawerBackground?.alpha = 0f
        drawerContainer?.animate()?.translationX(0f)?.setDuration(300)?.start()
        drawerBackground?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    fun closeStudentDrawer() {
        // Slides the drawer left by its full width, then sets it GONE; the background fades out in
        // parallel.
        drawerContainer?.animate()?.translationX(-drawerContainer!!.width.toFloat())
            ?.setDuration(300)?.withEndAction {
                drawerContainer?.visibility = View.GONE
            }?.start()
        drawerBackground?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
            drawerBackground?.visibility = View.GONE
        }?.start()
    }

    /**
     * Rebinds the saved gradable and refreshes the teacher without waiting for the result.
     */
    override fun onRawScoreSaved(gradable: Gradable) {
        bindGradable(gradable)
        TeacherManager.refreshTeacher(null)
    }

    /**
     * Finishes the activity before letting the superclass handle the up navigation.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Unused
     */
    override fun onNextStudentTapped(view: View?) {

    }

    //Unused
    override fun onGraderSelectedStudent(student: Student) {

    }

    /**
     * Unused
     */
    override fun onSaveScoreTapped(view: View) {

    }

    /**
     * A pick in the drawer becomes the grader's selected student, and the drawer closes.
     */
    override fun onStudentListStudentSelected(student: Student) {
        rawScoreGraderFragment?.selectedStudent = student
        closeStudentDrawer()
    }

    //Unused
    override fun onPreviousStudentTapped(view: View?) {

    }

    /*Evidence Listener*/
    override fun onEvidenceProgressChanged(percentage: Float) {
        // The fraction is truncated, so 42.9 shows as 42.
        setProgressBarProgress(percentage.toInt())
    }

    override fun onEvidenceUploadCompleted() {
        hideProgressBar()
    }

    override fun onEvidenceError() {
        hideProgressBar()
        Snackbar.make(
            rootView,
            "There was an error saving the evidence. Please try again later.",
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * Posted to the UI thread because evidence callbacks may arrive from other threads. It brings
     * the bar forward and switches it to determinate mode so the value shows.
     */
    fun setProgressBarProgress(progress: Int) {
        runOnUiThread {
            rawScoreGraderFragment?.progressBar?.bringToFront()
            rawScoreGraderFragment?.progressBar?.visibility = View.VISIBLE
            rawScoreGraderFragment?.progressBar?.isIndeterminate = false
            rawScoreGraderFragment?.progressBar?.animate()
            rawScoreGraderFragment?.progressBar?.progress = progress
        }
    }

    /**
     * INVISIBLE keeps the bar's space in the layout. It is reset to indeterminate for its next
     * use.
     */
    fun hideProgressBar() {
        runOnUiThread {
            rawScoreGraderFragment?.progressBar?.visibility = View.INVISIBLE
            rawScoreGraderFragment?.progressBar?.isIndeterminate = true
        }
    }

    fun setToolbarTitle(title: String) {
        toolbarTextView?.text = title
    }

    fun numberTapped(view: View) {
        // The cast throws if the tapped view is not a Button.
        val button = view as Button
        rawScoreGraderFragment?.numberTapped(button)
    }

    /**
     * Rebuilds the toolbar strip from scratch: the total score, then a colored circle with a
     * letter and its cut score for each scale level except the last. It returns early if there is
     * no classroom or no strip.
     */
    fun fillScaleLevelLayout(gradable: Gradable) {
        val classroom = gradable.classroom ?: return
        val context = scaleLevelLayout?.context ?: return
        runOnUiThread {
            //Remove all views from linear layout
            scaleLevelLayout?.removeAllViews()
            val totalScoreTextView = TextView(context).apply {
                text = gradable.assessments.firstOrNull()?.totalScore.toString()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply {
                        gravity = Gravity.CENTER_VERTICAL
                        leftMargin = 10.toPixels()
                    }
            }
            scaleLevelLayout?.addView(totalScoreTextView)
            // With no scale levels only the total score is shown. Without this check, the range
            // below would be 0..-1, which is empty anyway.
            if (classroom.scaleLevels.size == 0) return@runOnUiThread
            // The last scale level gets no entry. For example, four levels give i = 0, 1 and 2, so
            // three circles.
            for (i in 0..(classroom.scaleLevels.size - 2)) {
                val scaleLevel = classroom.scaleLevels[i]
                val scaleLevelContainer = FrameLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                        .apply {
                            leftMargin = 10.toPixels()
                            gravity = Gravity.CENTER_VERTICAL
                        }
                }
                val scaleLevelColorView = CircleView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(24.toPixels(), 24.toPixels()).apply {
                        gravity = Gravity.CENTER
                    }
                    // The stored hex gets a "#" prefix. A level without a color falls back to the
                    // light grey "dddddd".
                    setCircleColor(Color.parseColor("#" + (scaleLevel.color?.hex
                            ?: "dddddd")))
                }
                scaleLevelContainer.addView(scaleLevelColorView)
                val scaleLetterTextView = TextView(context).apply {
                    text = scaleLevel.abbreviatedName.uppercase()
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                            gravity= Gravity.CENTER
                    }
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                }
                scaleLevelContainer.addView(scaleLetterTextView)
                scaleLevelLayout?.addView(scaleLevelContainer)
                val scaleScoreTextView = TextView(context).apply {
                    // Cut score i is paired with scale level i, in the same order as the levels.
                    text = gradable.assessments.firstOrNull()?.getCutScores()?.get(i)?.score.toString()
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        leftMargin = 10.toPixels()
                    }
                }
                scaleLevelLayout?.addView(scaleScoreTextView)
            }
        }
    }
}
