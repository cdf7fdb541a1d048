/*
 * Hosts the grading screen for one gradable. It looks up the gradable in
 * TeacherManager.cachedGradables by the intent's access hash and finds its child fragments by
 * layout id. It tracks the selected student, the selected item and the sort state. Pending edits
 * live in TEIGraderHelper.answerChanges, keyed by item id. changeAnswer adds to that map, save
 * sends it and clearAnswerChanges replaces it. Fragments report events through their listener
 * interfaces; this class updates its state and calls updateUI to push that state back into every
 * fragment. The two side drawers are moved onto the window's root view and slid in and out with
 * translation. Leaving, switching students or discarding while changes are pending goes through a
 * confirmation dialog.
 */
package com.zalratia.teacher.tei_grader

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.EvidenceFragment
import com.zalratia.teacher.grader.StudentDrawerFragment
import com.zalratia.teacher.models.AssessmentItem
import com.zalratia.teacher.models.AssessmentItemType
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ItemScoreAnswerChange
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.AnswerEditCallback
import com.zalratia.teacher.singletons.AssessmentItemsSortState
import com.zalratia.teacher.singletons.TEIGraderHelper
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.displayWidthInPixels
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.rootView
import com.zalratia.teacher.utilities.showBusyView
import com.zalratia.teacher.utilities.toPixels
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import okhttp3.Call

class TEIGradeActivity : AppCompatActivity(), TEIGraderFragment.OnTEIGraderFragmentInteractionListener, StudentDrawerFragment.OnFragmentInteractionListener, TEIAssessmentItemsListFragment.OnAssessmentListFragmentInteractionListener, TEIBottomNavigationFragment.OnTEIBottomNavigationInteraction, TEINavigationFragment.OnTEINavigationFragmentInteractionListener, QTIAssessmentItemDetailFragment.OnQTIAssessmentDetailFragmentInteraction, LearnosityDetailFragment.OnLearnosityDetailFragmentInteraction, EvidenceFragment.OnEvidenceFragmentUpdateListener {

    internal var gradable: Gradable? = null

    private lateinit var studentListFragment: StudentDrawerFragment // Left drawer
    private lateinit var assessmentItemsListFragment: TEIAssessmentItemsListFragment // Right drawer
    private lateinit var qtiDetailFragment: QTIAssessmentItemDetailFragment
    private lateinit var learnosityDetailFragment: LearnosityDetailFragment
    private lateinit var topNavFragment: TEINavigationFragment
    private lateinit var bottomNavFragment: TEIBottomNavigationFragment
    private lateinit var progressBar: ProgressBar

    /**
     * Reads the helper's map on every access, so after clearAnswerChanges assigns a new map, this
     * property sees the new one.
     */
    internal val answerChanges: MutableMap<String, ItemScoreAnswerChange>
        get() = TEIGraderHelper.answerChanges

    var studentDrawerContainer: FrameLayout? = null
    var assessmentItemsContainer: FrameLayout? = null

    private var drawerBackground: View? = null

    internal var selectedStudent: Student? = null
    internal var selectedAssessmentItem: AssessmentItem? = null
    private var sortState: AssessmentItemsSortState = AssessmentItemsSortState.NumericOrder

    /**
     * Set only while the evidence sheet is showing; updateEvidenceInfo does nothing when it is
     * null.
     */
    private var evidenceFragment: EvidenceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // The restored gradable is used here only to resolve the saved item and student. The
            // gradable field is looked up again from the intent further down.
            gradable = TeacherManager.cachedGradables[savedInstanceState.getString(KEY_GRADABLE_HASH)]
            selectedAssessmentItem = savedInstanceState.getString(KEY_ASSESSMENT_ITEM_ID)?.let {
                gradable?.getAssessmentItemWithID(it)
            }
            selectedStudent = gradable?.getStudentWithID(savedInstanceState.getLong(KEY_STUDENT_ID))
            savedInstanceState.getString(KEY_SORT_STATE)?.let {
                // valueOf throws for an unknown name; the stored value is always a name written by
                // onSaveInstanceState.
                sortState = AssessmentItemsSortState.valueOf(it)
            }
        }

        setContentView(R.layout.activity_tei_grade)
        setSupportActionBar(findViewById<Toolbar>(R.id.teigrader_toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        gradable = TeacherManager.cachedGradables[intent.getStringExtra(GRADABLE_ACCESS_HASH)]

        findViewById<TextView>(R.id.toolbar_custom_title_text_view).text = gradable?.title

        studentDrawerContainer = findViewById(R.id.teigrader_student_drawer_container)
        assessmentItemsContainer = findViewById(R.id.teigrader_assessment_items_drawer_container)

        // These casts need the layout to declare fragments with these ids and types; a missing or
        // different fragment makes the cast fail and onCreate throw.
        studentListFragment = supportFragmentManager.findFragmentById(R.id.teigrader_student_drawer_fragment) as StudentDrawerFragment
        assessmentItemsListFragment = supportFragmentManager.findFragmentById(R.id.teigrader_assessment_items_drawer_fragment) as TEIAssessmentItemsListFragment
        qtiDetailFragment = supportFragmentManager.findFragmentById(R.id.qti_detail_fragment) as QTIAssessmentItemDetailFragment
        learnosityDetailFragment = supportFragmentManager.findFragmentById(R.id.learnosity_detail_fragment) as LearnosityDetailFragment
        topNavFragment = supportFragmentManager.findFragmentById(R.id.teigrader_nav_fragment) as TEINavigationFragment
        bottomNavFragment = supportFragmentManager.findFragmentById(R.id.teigrader_bottom_nav_fragment) as TEIBottomNavigationFragment
        progressBar = findViewById(R.id.teinav_progress_bar)

        // With nothing restored, selection defaults to the first sorted student and the first item
        // in the current sort order.
        if (selectedStudent == null) {
            selectedStudent = gradable?.sortedStudents?.firstOrNull()
        }
        if (selectedAssessmentItem == null) {
            selectedAssessmentItem = gradable?.getAllAssessmentItems(sortState)?.firstOrNull()
        }
        // Needs the containers found above, because setupDrawerBackground removes the background
        // from the student container's parent.
        setupDrawers()
        updateUI()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }
    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
     * This lets save callbacks call updateUI directly. The top nav, buttons and detail view
     * refresh only when an item is selected.
     */
    fun updateUI() {
        runOnUiThread {
            updateAssessmentItemsList()
            updateStudentList()
            updateEvidenceInfo()
        }

        selectedAssessmentItem?.let {
            runOnUiThread {
                updateTopNav()
                updateButtonsUI()
                updateDetailViewFor(it)
            }
        }
    }

    private fun updateEvidenceInfo() {
        selectedStudent?.let { student ->
            gradable?.let { gradable ->
                runOnUiThread {
                    evidenceFragment?.bindEvidenceInfo(student, gradable)
                }
            }
        }
    }

    private fun updateStudentList() {
        gradable?.let {
            runOnUiThread {
                studentListFragment.bindGradable(it)
            }
        }
    }

    private fun updateAssessmentItemsList() {
        selectedStudent?.let { selectedStudent ->
            gradable?.let {
                runOnUiThread {
                    assessmentItemsListFragment.update(it, selectedStudent)
                }
            }
        }
    }

    private fun updateTopNav() {
        selectedStudent?.let { student ->
            gradable?.let { gradable ->
                selectedAssessmentItem?.let { assessmentItem ->
                    runOnUiThread {
                        // The last argument tells the top nav whether the shown item has a
                        // pending, unsaved change.
                        topNavFragment.update(assessmentItem, student, gradable, sortState, answerChanges[assessmentItem.id] != null)
                    }
                }
            }
        }
    }

    /**
     * Returns null when no gradable or no student is selected; otherwise the helper resolves the
     * stored answer for that pair and item.
     */
    fun getExistingAnswerFor(assessmentItem: AssessmentItem): String? {
        return gradable?.let { gradable ->
            selectedStudent?.let { student ->
                TEIGraderHelper.getExistingAnswerFor(gradable, student, assessmentItem)
            }
        }
    }

    fun getExistingScoreFor(assessmentItem: AssessmentItem): Int? {
        return gradable?.let { gradable ->
            selectedStudent?.let { student ->
                TEIGraderHelper.getExistingScoreFor(gradable, student, assessmentItem)
            }
        }
    }

    override fun onBackPressed() {
        // With pending changes, back is only performed after the user confirms discarding them in
        // the dialog.
        if (answerChanges.isNotEmpty()) {
            askToDiscardChanges(Runnable {
                super.onBackPressed()
            })
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home button asks about pending changes; any other item finishes directly. The
        // method reports every item as handled.
        if (item.itemId == android.R.id.home) {
            if (answerChanges.isNotEmpty()) {
                askToDiscardChanges(Runnable {
                    finish()
                })
            } else {
                finish()
            }
        } else {
            finish()
        }
        return true
    }

    private fun updateDetailViewFor(assessmentItem: AssessmentItem) {
        runOnUiThread {
            // The item type decides which of the two detail fragments is visible and loaded. QTI
            // gets the existing score as text, Learnosity gets it as Int?. Other types leave both
            // views unchanged.
            when (assessmentItem.itemType) {
                AssessmentItemType.TEIQTI -> {
                    learnosityDetailFragment.view?.visibility = View.GONE
                    qtiDetailFragment.view?.visibility = View.VISIBLE

                    qtiDetailFragment.loadQTIItemFor(assessmentItem, getExistingAnswerFor(assessmentItem), getExistingScoreFor(assessmentItem).toString())
                }
                AssessmentItemType.Learnosity -> {
                    qtiDetailFragment.view?.visibility = View.GONE
                    learnosityDetailFragment.view?.visibility = View.VISIBLE

                    learnosityDetailFragment.load(assessmentItem, getExistingAnswerFor(assessmentItem), getExistingScoreFor(assessmentItem))
                }
                else -> {}
            }
        }
    }

    private fun updateButtonsUI() {
        runOnUiThread {
            // Enabled only when at least one change is pending, and the count drives the discard
            // label. For example 2 changes enable both buttons and label discard for 2.
            bottomNavFragment.setButtonsEnabled(answerChanges.isNotEmpty(), answerChanges.size)
        }
    }

    /**
     * Used while a save is in flight so it cannot be started twice; enableButtons reverses it when
     * the save fails.
     */
    internal fun disableButtons() {
        runOnUiThread {
            bottomNavFragment.setButtonsEnabled(false, answerChanges.size)
        }
    }

    fun enableButtons() {
        runOnUiThread {
            bottomNavFragment.setButtonsEnabled(true, answerChanges.size)
        }
    }

    fun replaceGradable(gradable: Gradable) {
        val accessHash = gradable.accessHash
        // Writing back into the cache means later lookups by this access hash get the updated
        // copy.
        TeacherManager.cachedGradables[accessHash] = gradable
        this.gradable = gradable

        selectedAssessmentItem?.let {
            // The selected item is re-resolved by id in the new gradable so the item being shown
            // refers to the new object. With no item selected, the method returns before updateUI.
            selectedAssessmentItem = gradable.getAssessmentItemWithID(it.id)
        } ?: return

        updateUI()
    }

    fun setupDrawers() {
        // The background is added to the root first, so the drawers added after it are drawn above
        // it.
        setupDrawerBackground()
        setupStudentDrawer()
        setupAssessmentItemsDrawer()
    }

    fun setupAssessmentItemsDrawer() {
        val rootView = window.decorView.rootView as ViewGroup
        assessmentItemsContainer = findViewById(R.id.teigrader_assessment_items_drawer_container)
        (assessmentItemsContainer!!.parent as ViewGroup).removeView(assessmentItemsContainer)

        // The drawer spans 360.toPixels() from the right edge. For example, a display width of
        // 1280 with 360.toPixels() at 720 gives a margin of 560, so the drawer covers pixels 560
        // to 1280.
        val leftMargin = displayWidthInPixels - (360.toPixels())
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.leftMargin = leftMargin

        val resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android")
        val defaultDisplay = (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
        if (resourceId > 0) {
            // In landscape at ROTATION_90, the margin is reduced by the system
            // navigation_bar_height dimension, which moves the drawer left by that amount.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && defaultDisplay?.rotation == Surface.ROTATION_90) {
                params.leftMargin = leftMargin - resources.getDimensionPixelSize(resourceId)
            }
        }

        rootView.addView(assessmentItemsContainer, params)

        // Before the first layout the width is 0, so the close call below translates by 0. Once a
        // real width is measured, the listener closes the drawer again, sliding it fully off
        // screen, and then unregisters itself.
        assessmentItemsContainer?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (assessmentItemsContainer?.width ?: 0 > 0 ) {
                    closeAssessmentItemsDrawer()
                    assessmentItemsContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        })
        closeAssessmentItemsDrawer()
    }

    fun setupStudentDrawer() {
        val rootView = window.decorView.rootView as ViewGroup

        studentDrawerContainer = findViewById(R.id.teigrader_student_drawer_container)
        (studentDrawerContainer!!.parent as ViewGroup).removeView(studentDrawerContainer)

        val leftMargin = displayWidthInPixels - (360.toPixels())
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Same width rule as the item drawer, mirrored: the right margin leaves a strip of
        // 360.toPixels() on the left.
        params.rightMargin = leftMargin

        rootView.addView(studentDrawerContainer, params)

        studentDrawerContainer?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (studentDrawerContainer?.width ?: 0 > 0 ) {
                    closeStudentDrawer()
                    studentDrawerContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        })
        closeStudentDrawer()
    }

    fun setupDrawerBackground() {
        drawerBackground = findViewById(R.id.teigrader_drawer_background)
        drawerBackground?.setOnClickListener {
            closeStudentDrawer()
            closeAssessmentItemsDrawer()
        }

        val rootView = window.decorView.rootView as ViewGroup
        (studentDrawerContainer!!.parent as ViewGroup).removeView(drawerBackground)

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.addView(drawerBackground, params)
    }

    fun studentDrawerIsOpen(): Boolean {
        return studentDrawerContainer?.let {
            // Visibility becomes GONE only when the close animation ends, so a closing drawer
            // still counts as open for those 300 ms.
            it.visibility == View.VISIBLE
        } ?: false
    }

    fun openStudentDrawer() {
        studentDrawerContainer?.visibility = View.VISIBLE
        drawerBackground?.visibility = View.VISIBLE
        drawerBackground?.alpha = 0f

        studentDrawerContainer?.animate()?.translationX(0f)?.setDuration(300)?.start()
        drawerBackground?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    fun closeStudentDrawer() {
        studentDrawerContainer?.let {
            // Slides left by the drawer's own width to move it off screen, then hides it.
            it.animate().translationX(-it.width.toFloat()).setDuration(300).withEndAction {
                studentDrawerContainer?.visibility = View.GONE
            }.start()
        }

        // Both drawers share this background, so closing either one fades it out and hides it.
        drawerBackground?.animate()?.alpha(0f)?.setDuration(300)?.let {
            it.withEndAction {
                drawerBackground?.visibility = View.GONE
            }.start()
        }
    }

    fun assessmentItemsDrawerIsOpen(): Boolean {
        return assessmentItemsContainer?.let {
            it.visibility == View.VISIBLE
        } ?: false    }

    fun openAssessmentItemsDrawer() {
        assessmentItemsContainer?.visibility = View.VISIBLE
        drawerBackground?.visibility = View.VISIBLE
        drawerBackground?.alpha = 0f

        assessmentItemsContainer?.animate()?.translationX(0f)?.setDuration(300)?.start()
        drawerBackground?.animate()?.alpha(1f)?.setDuration(300)?.start()
    }

    fun closeAssessmentItemsDrawer() {
        assessmentItemsContainer?.let {
            // Mirror of the student drawer: a positive translation by its width moves it off the
            // right edge.
            it.animate().translationX(it.width.toFloat()).setDuration(300).withEndAction {
                assessmentItemsContainer?.visibility = View.GONE
            }.start()
        }

        drawerBackground?.animate()?.alpha(0f)?.setDuration(300)?.let {
            it.withEndAction {
                drawerBackground?.visibility = View.GONE
            }.start()
        }
    }

    fun askToDiscardChanges(confirmAction: Runnable?) {
        // Falls back to "this student" when no student is selected, so the message still reads as
        // a sentence.
        val studentName = selectedStudent?.displayName() ?: "this student"
        AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("You have " + answerChanges.size + " unsaved changes for " + studentName + ". Would you like to discard changes?")
                .setPositiveButton("Ok") { dialog, which ->
                    clearAnswerChanges()
                    // Changes are cleared, which also runs updateUI, before the caller's action
                    // runs. A null action just discards. Cancel leaves both the changes and the
                    // screen as they were.
                    confirmAction?.run()
                }.setNegativeButton("Cancel") { dialog, which ->

                }.create().show()
    }

    fun changeAnswer(jsonObject: JsonObject, assessmentItem: AssessmentItem) {
        changeAnswer(ItemScoreAnswerChange(jsonObject, assessmentItem), assessmentItem)
    }

    fun changeAnswer(answerChange: ItemScoreAnswerChange, assessmentItem: AssessmentItem) {
        // Keyed by item id, so a second edit to the same item replaces the first. The detail view
        // is not reloaded here, only the nav, buttons and list.
        answerChanges[assessmentItem.id] = answerChange
        updateTopNav()
        updateButtonsUI()
        updateAssessmentItemsList()
    }

    fun clearAnswerChanges() {
        // A new empty map is assigned rather than clearing the old one; answerChanges picks it up
        // because its getter reads through.
        TEIGraderHelper.answerChanges = mutableMapOf()
        updateUI()
    }

    override fun onStudentListStudentSelected(student: Student) {
        // The drawer closes on every pick, even when the same student is chosen again or the
        // switch is later cancelled.
        closeStudentDrawer()
        val changeStudentAction: () -> Unit = {
            selectedStudent = student
            updateUI()
        }

        if (selectedStudent == student) {
            return
        }

        // With pending changes, the student only changes when the user confirms the discard.
        if (answerChanges.count() > 0) {
            askToDiscardChanges(Runnable {
                changeStudentAction()
            })
            return
        }
        changeStudentAction()
    }

    override fun onDiscardTapped() {
        askToDiscardChanges(null)
    }

    override fun onSaveTapped() {
        // The callbacks are nested, so answerChanges is read only after both detail fragments have
        // finished editing.
        qtiDetailFragment.finishEditing {
            learnosityDetailFragment.finishEditing {
                selectedStudent?.let { student ->
                    gradable?.assessments?.toList()?.let { assessments ->
                        val answers = answerChanges
                        gradable?.let {
                            val encoded = TEIGraderHelper.getAnswersStringFor(it, student, answers)
                            // The buttons are disabled and the busy view shown before the request,
                            // so no second save can start while this one runs.
                            disableButtons()
                            showBusyView()
                            TEIGraderHelper.saveAnswers(it, encoded, student, object : AnswerEditCallback {
                                override fun onSuccess(updatedGradable: Gradable) {
                                    // On success, the pending changes are cleared first, then the
                                    // server's gradable replaces the cached one, and each step
                                    // refreshes the UI.
                                    clearAnswerChanges()
                                    replaceGradable(updatedGradable)
                                    TeacherManager.refreshTeacher(null)
                                    hideBusyView()
                                }

                                override fun onFailure(e: IOException?, call: Call?) {
                                    // On failure, answerChanges is kept, so the user can retry
                                    // after the buttons are re-enabled.
                                    hideBusyView()
                                    enableButtons()
                                    Snackbar.make(rootView, "There was an error saving the answers for " + student.displayName() + ". Please try again later.", Snackbar.LENGTH_LONG).show()
                                }
                            })
                        }

                    }
                }
            }
        }
    }

    override fun onEvidenceTapped() {
        val student = selectedStudent ?: return
        val gradable = gradable ?: return
        val mBottomSheetDialog = BottomSheetDialog(this)
        val sheetView = this.layoutInflater.inflate(R.layout.evidence_bottom_card, null)
        mBottomSheetDialog.setContentView(sheetView)

        // The evidence fragment is looked up after the sheet layout is inflated, and it is kept so
        // updateEvidenceInfo can rebind it.
        evidenceFragment = supportFragmentManager.findFragmentById(R.id.evidence_fragment) as EvidenceFragment
        sheetView.findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            mBottomSheetDialog.dismiss()
            // Both the close button and dismissal run the cleanup; the second call finds
            // evidenceFragment null and does nothing.
            cleanupEvidenceFragment()
        }

        sheetView.findViewById<TextView>(R.id.student_name_text_view).setText(student.displayName())
        // first() requires the gradable to have at least one assessment.
        sheetView.findViewById<TextView>(R.id.assessment_title_text_view).setText(gradable.assessments.first().title)

        evidenceFragment?.bindEvidenceInfo(student, gradable)

        mBottomSheetDialog.behavior.skipCollapsed = true
        mBottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED

        mBottomSheetDialog.show()

        mBottomSheetDialog.setOnDismissListener {
            cleanupEvidenceFragment()
        }
    }

    private fun cleanupEvidenceFragment() {
        evidenceFragment?.let {
            // The fragment is removed at once, allowing state loss, so the next open of the sheet
            // can find and bind a new one.
            supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            evidenceFragment = null
        }
    }

    fun setProgressBarProgress(progress: Int) {
        runOnUiThread {
            progressBar.bringToFront()
            progressBar.visibility = View.VISIBLE
            // Switches from indeterminate to determinate so the given value shows.
            progressBar.isIndeterminate = false
            progressBar.animate()
            // The value is the evidence percentage truncated by toInt, so 42.9 shows as 42.
            progressBar.progress = progress
        }
    }

    fun hideProgressBar() {
        runOnUiThread {
            // INVISIBLE keeps the bar's layout space, and indeterminate mode is restored for its
            // next use.
            progressBar.visibility = View.INVISIBLE
            progressBar.isIndeterminate = true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_GRADABLE_HASH, gradable?.accessHash)
        outState.putString(KEY_ASSESSMENT_ITEM_ID, selectedAssessmentItem?.id)
        // The student id is written only when a student is selected; onCreate reads it back with
        // getLong.
        selectedStudent?.let {
            outState.putLong(KEY_STUDENT_ID, it.id)
        }
        outState.putString(KEY_SORT_STATE, sortState.name)
    }

    //region TEIBottomNavigationFragment.OnTEIBottomNavigationInteraction Methods
    override fun onStudentDrawerButtonTapped() {
        openStudentDrawer()
    }

    override fun onAssessmentItemsButtonTapped() {
        openAssessmentItemsDrawer()
    }

    override fun onLockTapped() {
        // The new state is the inverse of the fragment's current one, and the icon and the
        // fragment are set to the same value.
        val isLocked = learnosityDetailFragment.isLocked
        bottomNavFragment.setLockButtonState(!isLocked)
        learnosityDetailFragment.isLocked = !isLocked
    }
    //endregion TEIBottomNavigationFragment.OnTEIBottomNavigationInteraction Methods

    //region TEIAssessmentItemsListFragment.OnAssessmentListFragmentInteractionListener
    override fun onAssessmentItemSelected(assessmentItem: AssessmentItem) {

        val selectNewItemAction: () -> Unit = {
            selectedAssessmentItem = assessmentItem
            closeAssessmentItemsDrawer()
            updateUI()
        }

        // The new item is selected only in the innermost callback, after both detail fragments
        // finish editing the current one.
        qtiDetailFragment.finishEditing {
            learnosityDetailFragment.finishEditing {
                selectNewItemAction()
            }
        }

    }

    override fun onSortStateChanged(sortState: AssessmentItemsSortState) {
        this.sortState = sortState
        // The stored state is used by updateUI and written in onSaveInstanceState, so it survives
        // recreation.
        updateUI()
    }
    //endregion TEIAssessmentItemsListFragment.OnAssessmentListFragmentInteractionListener

    //region QTIAssessmentItemDetailFragment.OnQTIAssessmentDetailFragmentInteraction Methods
    override fun onAnswerDidChange(jsonObject: JsonObject, assessmentItem: AssessmentItem) {
        changeAnswer(jsonObject, assessmentItem)
    }

    override fun onQTIAssessmentItemDetailError(error: QTIAssessmentItemDetailError) {
        Snackbar.make(rootView, "There was an error loading the question. Please try again.", Snackbar.LENGTH_LONG).show()
    }

    override fun onQTIReady() {
        // A full refresh once the QTI view reports ready, so the selected item loads into it.
        updateUI()
    }
    //endregion QTIAssessmentItemDetailFragment.OnQTIAssessmentDetailFragmentInteraction Methods

    //region LearnosityDetailFragment.OnLearnosityDetailFragmentInteraction Methods
    override fun onLearnosityAnswerDidChange(jsonObject: JsonObject, rubricScore: Int?, assessmentItem: AssessmentItem) {
        val answer = ItemScoreAnswerChange(jsonObject, assessmentItem)
        // A rubric score, when given, overrides the score on the new change.
        rubricScore?.let {
            answer.score = it
        }

        changeAnswer(answer, assessmentItem)
    }

    override fun onLearnosityDetailError(error: LearnosityAssessmentItemDetailError) {
        Snackbar.make(rootView, "There was an error loading the question. Please try again.", Snackbar.LENGTH_LONG).show()
    }

    override fun onLearnosityRubricScoreDidChange(score: Int, assessmentItem: AssessmentItem) {
        // An existing pending change for the item is reused so its answer is kept. Otherwise a new
        // one is built from the stored answer, and then the score is set.
        val answerChange = answerChanges[assessmentItem.id] ?: ItemScoreAnswerChange(getExistingAnswerFor(assessmentItem), score, assessmentItem)
        answerChange.score = score
        changeAnswer(answerChange, assessmentItem)
    }
    //endregion LearnosityDetailFragment.OnLearnosityDetailFragmentInteraction Methods

    //region EvidenceFragment.OnEvidenceFragmentUpdateListener Methods
    override fun onEvidenceProgressChanged(percentage: Float) {
        setProgressBarProgress(percentage.toInt())
    }

    override fun onEvidenceUploadCompleted() {
        hideProgressBar()
    }

    override fun onEvidenceError() {
        hideProgressBar()
        Snackbar.make(rootView, "There was an error saving the evidence. Please try again later.", Snackbar.LENGTH_LONG).show()
    }
    //endregion EvidenceFragment.OnEvidenceFragmentUpdateListener Methods

    //region String Constants
    companion object {
        /**
         * Intent extra that callers set to the gradable's access hash; onCreate uses it to find
         * the gradable in the cache.
         */
        const val GRADABLE_ACCESS_HASH = "gradable_access_hash"
        private const val KEY_GRADABLE_HASH = "gradable_hash"
        private const val KEY_ASSESSMENT_ITEM_ID = "assessment_item_id"
        private const val KEY_STUDENT_ID = "selected_student"
        private const val KEY_SORT_STATE = "sort_state"
    }
    //endregion String Constants
}
