/*
 * Hosts the grading screen for one gradable, which it finds in TeacherManager's cache using the
 * access hash passed in the launching intent. It binds that gradable to a student drawer fragment
 * and a grader fragment and relays student selections between them. The drawer's views are moved
 * onto the window's root view, so the drawer slides over the whole screen, including the toolbar.
 * Score edits go to EditAnswersActivity, and the result is passed back to the grader fragment.
 * Evidence upload progress is shown on the grader fragment's progress bar.
 */
package com.zalratia.teacher.grader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.TooltipCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.obdera.sdk.OnErrorListener
import com.zalratia.teacher.R
import com.zalratia.teacher.edit_answers.EditAnswersActivity
import com.zalratia.teacher.evidence.NotesFragment
import com.zalratia.teacher.models.AnswerEdit
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.SortOption
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.getStatusBarHeight
import com.zalratia.teacher.utilities.toPixels

/**
 * Request code that onActivityResult matches to pick out results from EditAnswersActivity.
 */
private const val EDIT_ANSWERS_REQUEST = 600

/**
 * Acts as the hub for its fragments' listener callbacks, forwarding each event to the other
 * fragment or to the drawer animation.
 */
class GradeActivity : AppCompatActivity(), GraderFragment.OnGraderFragmentInteractionListener, StudentInfoFragment.OnFragmentInteractionListener, StudentDrawerFragment.OnFragmentInteractionListener, EvidenceFragment.OnEvidenceFragmentUpdateListener, NotesFragment.OnFragmentInteractionListener, SortMenuFragment.OnSelectionChangedListener, OnErrorListener {

    private lateinit var rootView: ViewGroup
    /**
     * drawerFragment and graderFragment are looked up once in onCreate and stay null if the layout
     * lacks them.
     */
    private var drawerFragment: StudentDrawerFragment? = null
    /**
     * Once setupStudentDrawer runs, drawerContainer and drawerBackground are children of the
     * window's root view, not of this layout.
     */
    private var drawerContainer: FrameLayout? = null
    private var drawerBackground: View? = null
    /**
     * The gradable currently shown. loadGradable and updateGradable set it, and the edit-score and
     * sort callbacks read it.
     */
    private var gradable: Gradable? = null
    private var graderFragment: GraderFragment? = null
    private var actionBarTextView: TextView? = null
    private var testIDTextView: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grade)

        val toolbar = findViewById<Toolbar>(R.id.grader_toolbar)
        val appbarLayout = findViewById<AppBarLayout>(R.id.grader_app_bar_layout)
        // The app bar is pushed down by the status bar height, and the grader fragment's view gets
        // the same margin below, so both sit under the status bar.
        val params = appbarLayout.layoutParams as FrameLayout.LayoutParams
        params.topMargin = getStatusBarHeight()
        appbarLayout.layoutParams = params

        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        actionBarTextView = toolbar.findViewById(R.id.toolbar_custom_title_text_view)
        testIDTextView = toolbar.findViewById(R.id.toolbar_test_id_text_view)

        val accessHash = intent.getStringExtra("gradable_access_hash")
        // If no cached gradable matches, onCreate only logs an error and the screen stays unbound.
        val gradable = TeacherManager.cachedGradables[accessHash]
        rootView = findViewById<ViewGroup>(R.id.root_view)
        drawerFragment = supportFragmentManager.findFragmentById(R.id.grader_student_drawer_fragment) as StudentDrawerFragment?
        graderFragment = supportFragmentManager.findFragmentById(R.id.grader_grader_fragment) as GraderFragment?

        val graderParams = graderFragment?.view?.layoutParams as FrameLayout.LayoutParams
        graderParams.topMargin = getStatusBarHeight()
        // The drawer is set up before the gradable is bound, so it starts out hidden either way.
        setupStudentDrawer()
        if (gradable != null) {
            loadGradable(gradable)
        }
        else Log.e(LOG_TAG, "Grader Activity did not find gradable")
    }

    /**
     * Sets the grader view's top margin to zero, the opposite of showStatusBar.
     */
    fun hideStatusBar() {
        val params = graderFragment?.view?.layoutParams as FrameLayout.LayoutParams
        params.topMargin = 0
    }

    fun showStatusBar() {
        val params = graderFragment?.view?.layoutParams as FrameLayout.LayoutParams
        params.topMargin = getStatusBarHeight()
    }

    // Moves the drawer and its background from the layout onto the window's root view.
    fun setupStudentDrawer() {
        // Adding to the decor view's root places the drawer above the whole activity layout, not
        // only inside the content area.
        val windowRootView = window.decorView.rootView as ViewGroup

        drawerContainer = findViewById(R.id.grader_student_drawer_container)
        val parent = drawerContainer!!.parent as ViewGroup
        // The container must be removed from its layout parent first, because a view can have only
        // one parent.
        parent.removeView(drawerContainer)

        drawerBackground = findViewById(R.id.grader_student_drawer_background)
        drawerBackground?.setOnClickListener { closeStudentDrawer() }
        parent.removeView(drawerBackground)
        val backgroundParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // The background is added before the container, so it draws underneath the drawer and
        // catches taps outside it.
        windowRootView.addView(drawerBackground, backgroundParams)

        val actionBarWidth = 56.toPixels()
        val containerParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The drawer leaves a strip the width of 56.toPixels() uncovered on the right.
        containerParams.rightMargin = actionBarWidth

        // getIdentifier returns 0 when the system has no such dimension, and then the bottom
        // margin stays 0. Otherwise the drawer stops above the navigation bar.
        val navBarID = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (navBarID > 0) {
            containerParams.bottomMargin = resources.getDimensionPixelSize(navBarID)
        }
        windowRootView.addView(drawerContainer, containerParams)
        drawerContainer?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Waits for the first layout that gives the container a real width, closes the
                // drawer by that width, and then removes itself so it fires only once.
                if (drawerContainer?.width ?: 0 > 0) {
                    closeStudentDrawer()
                    drawerContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        })

        // The drawer is closed right away too. Its width may still be 0 here, so this call may not
        // move it off screen, which is why the layout listener repeats the close.
        closeStudentDrawer()
    }

    fun loadGradable(gradable: Gradable) {

        // A gradable with no assessments is ignored entirely; one without students selects no
        // student.
        if (gradable.assessments.size > 0) {
            // The field and the cache entry are updated on the calling thread. The view work below
            // is posted with runOnUiThread, which runs at once if the caller is already on the UI
            // thread.
            this.gradable = gradable
            TeacherManager.cachedGradables[gradable.accessHash] = gradable
            runOnUiThread {
                title = gradable.assessments[0].title
                drawerFragment?.bindGradable(gradable)
                graderFragment?.bindGradable(gradable)
                // firstOrNull gives null when the gradable has no students, so no student is
                // selected.
                graderFragment?.selectedStudent = gradable.sortedStudents.firstOrNull()
                graderFragment?.attemptToEnableStudentButtons(graderFragment?.selectedStudent)
                actionBarTextView?.text = gradable.assessments[0].title
                actionBarTextView?.let {
                    TooltipCompat.setTooltipText(it, gradable.assessments[0].title)
                }
                // A testID of 42, for example, shows as "ID: 42".
                testIDTextView?.text = "ID: ${gradable.testID}"
            }
        }


    }

    /**
     * Unlike loadGradable, this does not touch the cache, the titles or the selected student, and
     * it binds on the calling thread.
     */
    fun updateGradable(gradable: Gradable) {
        this.gradable = gradable
        drawerFragment?.bindGradable(gradable)
        graderFragment?.bindGradable(gradable)

    }

    fun setProgressBarProgress(progress: Int) {
        runOnUiThread {
            graderFragment?.getProgressBar()?.bringToFront()
            graderFragment?.getProgressBar()?.visibility = View.VISIBLE
            // The bar is switched to determinate so the progress value shows. hideProgressBar
            // switches it back to indeterminate.
            graderFragment?.getProgressBar()?.isIndeterminate = false
            graderFragment?.getProgressBar()?.animate()
            graderFragment?.getProgressBar()?.progress = progress
        }
    }

    fun hideProgressBar() {
        runOnUiThread{
            graderFragment?.getProgressBar()?.visibility = View.INVISIBLE
            graderFragment?.getProgressBar()?.isIndeterminate = true
        }
    }

    /**
     * Updates both fragments, unlike the drawer and grader callbacks, which each update only the
     * other side.
     */
    fun setSelectedStudent(student: Student) {
        runOnUiThread {
            graderFragment?.selectedStudent = student
            drawerFragment?.setSelectedStudent(student)
        }
    }

    /**
     * The activity is finished before the default up-navigation handling runs.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.finish()
        return super.onSupportNavigateUp()
    }

    override fun onPreviousStudentTapped(view: View) {}
    override fun onNextStudentTapped(view: View) {}

    override fun onFragmentInteraction(uri: Uri) {
        // Nothing to handle here.
    }

    /**
     * A pick in the drawer's list goes to the grader fragment, and the drawer closes.
     */
    override fun onStudentListStudentSelected(student: Student) {
        graderFragment?.selectedStudent = student
        closeStudentDrawer()
    }

    /**
     * Toggles the drawer, using the visibility check in studentDrawerIsOpen.
     */
    override fun onStudentInfoDrawerPressed(button: ImageButton?) {
        if (studentDrawerIsOpen()) closeStudentDrawer()
        else openStudentDrawer()
    }

    override fun onError(message: String?) {
        Log.d(LOG_TAG, "Error: $message")
    }

    /**
     * The edit screen opens only when the current gradable has an access hash. The hash and
     * student id are passed so EditAnswersActivity can find both.
     */
    override fun onEditScoreTapped(view: View, student: Student) {
        val gradable = this.gradable
        val editAnswerIntent = Intent(this, EditAnswersActivity::class.java)
        if (gradable?.accessHash != null) {
            editAnswerIntent.putExtra("gradable_access_hash", gradable.accessHash)
            editAnswerIntent.putExtra("student_id", student.id)

            startActivityForResult(editAnswerIntent, EDIT_ANSWERS_REQUEST)
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == EDIT_ANSWERS_REQUEST && resultCode == Activity.RESULT_OK) {
            // A missing extra gives null here, and the edit is then dropped by the check below.
            val answerEdit = data?.extras?.get("answer_edit") as AnswerEdit?
            val accessHash = data?.extras?.getString("gradable_access_hash")
            // The gradable is looked up again in the cache by the hash the edit screen returned,
            // not taken from this.gradable.
            val gradable = TeacherManager.cachedGradables[accessHash]
            if (gradable != null && answerEdit != null) {
                graderFragment?.onEditAnswerSave(gradable, answerEdit)
            }
        }


    }


    /**
     * A student picked in the grader fragment is mirrored in the drawer.
     */
    override fun onGraderSelectedStudent(student: Student) {
        drawerFragment?.setSelectedStudent(student)
    }

    /**
     * The container stays VISIBLE until its closing animation ends, so the drawer counts as open
     * while it is sliding shut.
     */
    fun studentDrawerIsOpen(): Boolean {
        return drawerContainer != null && drawerContainer!!.visibility == View.VISIBLE
    }

    fun openStudentDrawer() {
        drawerContainer?.visibility = View.VISIBLE
        drawerBackground?.visibility = View.VISIBLE
        // The background alpha is reset to 0 before fading in, so every open starts from fully
        // transparent.
        drawerBackground?.alpha = 0.0f
        drawerContainer
                ?.animate()
                ?.translationX(0.0f)
                ?.setDuration(300)
                ?.start()
        drawerBackground
                ?.animate()
                ?.alpha(1.0f)
                ?.setDuration(300)
                ?.start()
    }

    fun closeStudentDrawer() {
        drawerContainer
                ?.animate()
                ?.translationX((-drawerContainer!!.width).toFloat())
                ?.setDuration(300)
                ?.withEndAction {
                    // Visibility is set to GONE only after the 300 ms slide, so the drawer stays
                    // visible while it animates.
                    drawerContainer?.visibility = View.GONE
                }
                ?.start()
        drawerBackground
                ?.animate()
                ?.alpha(0.0f)
                ?.setDuration(300)
                ?.withEndAction {
                    drawerBackground?.visibility = View.GONE
                }
                ?.start()
    }

    /**
     * The percentage is truncated, so 42.9 sets the progress to 42.
     */
    override fun onEvidenceProgressChanged(percentage: Float) {
        setProgressBarProgress(percentage.toInt())
    }

    override fun onEvidenceUploadCompleted() {
        hideProgressBar()
    }

    /**
     * On failure the bar is hidden, and a Snackbar on the root view reports the error.
     */
    override fun onEvidenceError() {
        hideProgressBar()
        Snackbar.make(rootView, "There was an error saving the evidence. Please try again later.", Snackbar.LENGTH_LONG).show()
    }

    override fun onSelectionChanged(optionSelected: SortOption, index: Int) {
        // The drawer re-sorted the students: the pages are rebuilt in the new order.
        gradable?.let { graderFragment?.bindGradable(it) }
    }






}
