/*
 * Runs the grading screen: a scanner fragment fills the top, and a sliding panel below holds a
 * pager with one detail page per student, plus previous, next and edit-score buttons. Two fields
 * hold the shared state, gradable and selectedStudent, and their setters do the work: setting
 * gradable rebinds the current page and the scanner, and setting selectedStudent moves the pager
 * and updates the buttons. Scan results reach sendObdeRaResultToMothership either directly or
 * after the ValidateObdeRaActivity round trip, which returns through onActivityResult. On success
 * the hosting GradeActivity reloads the gradable and selects the scanned student. bindGradable
 * must run after onCreateView, because it uses the web view, the pager and the lateinit
 * noDocumentLayout.
 */
package com.zalratia.teacher.grader

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.zalratia.teacher.R
import com.zalratia.teacher.edit_answers.EditAnswersFragment
import com.zalratia.teacher.edit_answers.ValidateObdeRaActivity
import com.zalratia.teacher.models.AnswerEdit
import com.zalratia.teacher.models.AssessmentItemType
import com.zalratia.teacher.models.AssessmentType
import com.zalratia.teacher.models.FailedObdeRaScanResult
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ObdeRaResult
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.singletons.AnswerEditCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.getActionBarHeight
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.toPixels
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import java.io.IOException

/**
 * Bundle keys for the fragment arguments; onCreate reads the student, gradable, scanner and
 * edit-answer entries.
 */
const private val STUDENT_ARG = "student"
const private val GRADABLE_ARG = "gradeable"
const private val STUDENT_INFO_FRAG_ARG = "studentinfo_fragment"
const private val GRADE_CAM_FRAG_ARG = "obdera_fragment"
const private val SCORE_REPORT_FRAG_ARG = "scorereport_fragment"
const private val EDIT_ANSWER_FRAG_ARG = "editanswer_fragment"

/**
 * startValidationActivity and onActivityResult must use this same code, or a validation result is
 * ignored.
 */
const private val VALIDATE_GC_ANSWERS_REQUEST = 700

/**
 * Child fragments call the overrides below to report scan outcomes and tab selections; the host
 * activity is told about navigation through OnGraderFragmentInteractionListener.
 */
class GraderFragment : Fragment(),
        ObdeRaFragment.OnObdeRaFragmentInteractionListener,
        ScoreReportFragment.OnScoreReportInteractionListener,
        StudentDetailsFragment.OnStudentDetailFragmentInteractionListener {

    /**
     * Snackbars are anchored here, so messages are dropped once the view is gone.
     */
    private var rootView: FrameLayout? = null
    private var bottomNavContainer: FrameLayout? = null
    /**
     * Assigned from the same view id as rootView, so both refer to one FrameLayout; bindGradable
     * adds the no-document overlay into it.
     */
    private var obdeRaContainer: FrameLayout? = null
    private var cameraSpaceContainer: FrameLayout? = null
    /**
     * Check-mark overlay that showScanComplete shows and then fades out.
     */
    private var scanCompleteImageView: ImageView? = null
    /**
     * Created in onCreateView and released in onDestroy; showScanComplete plays it after each
     * saved scan. MediaPlayer.create returns null when it fails, so the sound is then skipped.
     */
    private var mediaPlayer: MediaPlayer? = null
    var obdeRaFragment: ObdeRaFragment? = null
    var editAnswersFragment: EditAnswersFragment? = null
    private var listener: OnGraderFragmentInteractionListener? = null
    private var slidingLayout: SlidingUpPanelLayout? = null
    private var cardLayout: LinearLayout? = null
    private var previousStudentButton: ImageButton? = null
    private var nextStudentButton: ImageButton? = null
    /**
     * Assigning a gradable finds the selected student again by id in the new data and rebinds the
     * score report, the scanner and the student info of the current page, in that order.
     */
    private var gradable: Gradable? = null
        set(newValue) {
            field = newValue
            if (newValue != null && selectedStudent != null) {
                // The lookup is by id, so the Student object taken from the new gradable is the
                // one that gets bound and stored.
                val student = newValue.getStudentWithID(selectedStudent!!.id)
                if (student != null) {
                    currentStudentDetailFragment()?.scoreReportFragment?.updateScoreInfo(newValue, student)
                    obdeRaFragment?.bindGradable(newValue)
                    currentStudentDetailFragment()?.studentInfoFragment?.bindStudentInfo(student, newValue)
                }
                // A null here keeps the old selection, because the selectedStudent setter ignores
                // null. A match runs that setter again, which moves the pager, rebinds evidence
                // and refreshes the buttons.
                selectedStudent = student
            }
        }
    private var pdfWebView: WebView? = null
    /**
     * Assigned in onCreateView; bindGradable reads it, so calling bindGradable before the view
     * exists throws UninitializedPropertyAccessException.
     */
    private lateinit var noDocumentLayout: LinearLayout
    private var viewPager: ViewPager? = null
    /**
     * Replaced on each setupViewPageAdapter call and built only when a gradable exists.
     */
    private var viewPagerAdapter: StudentPageAdapter? = null

    /**
     * Null assignments are ignored entirely, so the selection can change but never be cleared.
     */
    var selectedStudent: Student? = null
        set(newValue) {
            if (newValue != null) {
                // indexOf uses Student equality and gives -1 when the student is not in
                // sortedStudents; the result is null only when gradable or its list is null.
                val pagerPosition = gradable?.sortedStudents?.indexOf(newValue)

                if (pagerPosition != null) {
                    // This jump can fire onPageSelected, which assigns selectedStudent again. That
                    // nested call targets the page that is already current, so it does not repeat.
                    viewPager?.setCurrentItem(pagerPosition, false)
                }

                if (gradable != null) {
                    currentStudentDetailFragment()?.evidenceFragment?.bindEvidenceInfo(newValue, gradable!!)
                }

                attemptToEnableStudentButtons(newValue)
                // The field is written last, so code run by the calls above still reads the
                // previous student.
                field = newValue
            }
        }

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    interface OnGraderFragmentInteractionListener {
        fun onEditScoreTapped(view: View, student: Student)
        fun onPreviousStudentTapped(view: View)
        fun onNextStudentTapped(view: View)
        fun onGraderSelectedStudent(student: Student)
    }

    /**
     * selectedStudent is restored before gradable, so its setter runs first without data, and the
     * gradable setter then resolves it by id. newInstance supplies an empty bundle, so on that
     * path every read returns null and both setters do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            selectedStudent = it.getParcelable(STUDENT_ARG)
            obdeRaFragment = it.getSerializable(GRADE_CAM_FRAG_ARG) as ObdeRaFragment?
            editAnswersFragment = it.getSerializable(EDIT_ANSWER_FRAG_ARG) as EditAnswersFragment?
            this.gradable = it.getParcelable<Parcelable>(GRADABLE_ARG) as Gradable?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?):
            View? {
        // The views are assigned in this order because later steps depend on earlier ones: the
        // scanner must exist before the panel listener can toggle its camera, and the pager must
        // exist before the adapter is set.
        val view = inflater.inflate(R.layout.fragment_grader, container, false)

        rootView = view.findViewById(R.id.grader_fragment_root_view)
        cardLayout = view.findViewById(R.id.card_layout)

        bottomNavContainer = view.findViewById(R.id.grader_bottom_nav_container)

        // Initialize the pdfWebView
        pdfWebView = view.findViewById<WebView>(R.id.grader_pdf_webview)

        setupSlidingLayout(view)

        // The scanner declared in the layout replaces any instance restored from arguments; the
        // cast throws if the layout lacks it.
        obdeRaFragment =
                childFragmentManager.findFragmentById(R.id.grader_grade_cam_fragment)
                        as ObdeRaFragment
        // Scan results arrive through the onObdeRa* overrides from here on.
        obdeRaFragment!!.setOnObdeRaFragmentInteractionListener(this)

        // The adapter step does nothing until a gradable exists; bindGradable builds it again
        // later.
        setupViewPager(view)
        setupViewPageAdapter()

        cameraSpaceContainer =
                view.findViewById<FrameLayout>(R.id.grader_camera_space_container)

        scanCompleteImageView =
                view.findViewById<ImageView>(R.id.grade_cam_scan_complete_image_view)

        (cameraSpaceContainer?.layoutParams as FrameLayout.LayoutParams).topMargin =
                activity?.getActionBarHeight() ?: 0

        // Runs once, after the first layout, then removes itself. Bottom padding of half the view
        // height keeps camera content in the top half, which matches the panel anchored at 0.5.
        // For example, a 1600 px view gets 800 px of padding.
        cameraSpaceContainer?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                cameraSpaceContainer?.setPadding(0, 56.toPixels(), 0,
                        view.height / 2)
                cameraSpaceContainer?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })

        // Played by showScanComplete.
        mediaPlayer = MediaPlayer.create(requireActivity(), R.raw.new_scores)

        // Same id as rootView, so the overlay added in bindGradable covers the whole root.
        obdeRaContainer = view.findViewById(R.id.grader_fragment_root_view)
        noDocumentLayout = view.findViewById(R.id.no_document_layout)

        setupBottomContainer(view)
        return view
    }

    /**
     * The panel starts half open (anchor 0.5), and its position drives the bottom padding of both
     * the card and the camera area.
     */
    private fun setupSlidingLayout(view: View) {
        slidingLayout = view.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        slidingLayout?.anchorPoint = 0.5f
        slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
        slidingLayout?.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            // Bottom padding shrinks as the panel rises. Take a height of 1200, with 56.toPixels()
            // as 150 and 28.toPixels() as 75: half is 600-150-75 = 375. At offset 0.5, newOffset
            // is 1200-600-75 = 525, clamped to 375. At 0.8 it is 165. At 1.0 it is -75, clamped to
            // 0. At or below 0.05 it is half.
            override fun onPanelSlide(panel: View, slideOffset: Float) {

                val height = cardLayout?.height ?: 0

                val half = (height / 2) - 56.toPixels() - 28.toPixels()

                val newOffset = if (slideOffset > 0.05) (height - (slideOffset * height)).toInt() -
                        28.toPixels() else half
                val targetOffset = min(half, max(0, newOffset))

                cardLayout?.setPadding(0, 56.toPixels(), 0, targetOffset)
                // The camera area gets an extra 56.toPixels() of padding beyond the card.
                cameraSpaceContainer?.setPadding(0, 56.toPixels(), 0, targetOffset + 56.toPixels())
            }

            override fun onPanelStateChanged(
                    panel: View?,
                    previousState: SlidingUpPanelLayout.PanelState?,
                    newState: SlidingUpPanelLayout.PanelState?
            ) {
                // The camera is off only while the panel is fully expanded. Leaving EXPANDED turns
                // it back on, and other transitions leave it as it is.
                when (newState) {
                    SlidingUpPanelLayout.PanelState.EXPANDED -> obdeRaFragment?.setCameraEnabled(false)
                    else -> if (previousState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        obdeRaFragment?.setCameraEnabled(true)
                    }
                }
            }
        })
        // Fully transparent, so the content under the panel is not dimmed.
        slidingLayout?.coveredFadeColor = 0x00000000
        // Sets the card's starting padding to the same half value onPanelSlide uses below 0.05,
        // once, after the first layout.
        cardLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val half = (cardLayout?.height ?: 0) / 2 - 56.toPixels() - 28.toPixels()
                cardLayout?.setPadding(0, 56.toPixels(), 0, half)
                cardLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Each arrow tells the listener first and then moves the pager itself. The page change then
     * flows through onPageSelected into selectedStudent and onGraderSelectedStudent.
     */
    private fun setupBottomContainer(view: View) {
        previousStudentButton = view.findViewById<ImageButton>(R.id.previous_student_button)
        previousStudentButton?.setOnClickListener {
            listener?.onPreviousStudentTapped(previousStudentButton as View)
            viewPager?.run {
                if (currentItem - 1 >= 0) {
                    setCurrentItem(currentItem - 1, true)
                }
            }
        }

        nextStudentButton = view.findViewById<ImageButton>(R.id.next_student_button)
        nextStudentButton?.setOnClickListener {
            listener?.onNextStudentTapped(nextStudentButton as View)
            viewPager?.run {
                // Bounded by sortedStudents, not the adapter; with no gradable the size is 0 and
                // the pager never moves.
                if (currentItem + 1 < (gradable?.sortedStudents?.size ?: 0)) {
                    setCurrentItem(currentItem + 1, true)
                }
            }
        }

        val editScoreButton = view.findViewById<Button>(R.id.edit_score_button)
        editScoreButton.setOnClickListener {
            // Taps before any student is selected are ignored.
            if (selectedStudent == null) return@setOnClickListener
            listener?.onEditScoreTapped(editScoreButton, selectedStudent!!)
        }
    }

    private fun setupViewPager(view: View) {
        viewPager = view.findViewById<ViewPager>(R.id.grader_view_pager)
        // Keeps two pages on each side alive beside the current one.
        viewPager?.offscreenPageLimit = 2
        viewPager?.run {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageSelected(position: Int) {
                    // Positions outside sortedStudents are ignored, so the adapter and gradable
                    // can briefly disagree without a crash.
                    if (position < 0 || position >= (gradable?.sortedStudents?.size ?: 0)) return
                    val student = gradable?.sortedStudents?.get(position)
                    selectedStudent = student
                    student?.let {
                        listener?.onGraderSelectedStudent(it)
                    }
                }
            })
        }
    }

    /**
     * Asks the adapter for the item at the current page, or page 0 without a pager; returns null
     * when no adapter exists, and the cast throws for any other fragment type.
     */
    private fun currentStudentDetailFragment() =
            viewPagerAdapter?.getItem(viewPager?.currentItem ?: 0) as StudentDetailsFragment?

    fun getProgressBar(): ProgressBar? =
            currentStudentDetailFragment()?.progressBar

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The screen stays on for as long as the fragment is attached; onDetach clears the flag.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (context is OnGraderFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        listener = null
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    /**
     * The gradable setter runs first, then the adapter is rebuilt on the same page so the pager
     * keeps its position.
     */
    fun bindGradable(gradable: Gradable) {
        this.gradable = gradable
        setupViewPageAdapter(viewPager?.currentItem)
        obdeRaFragment?.bindGradable(gradable)

        // When the first assessment is a document rubric, the scanner fragment is removed and a
        // no-document panel is laid over the root, 64.toPixels() below the top. Each such call
        // adds another panel.
        if (gradable.assessments.firstOrNull()?.getAssessmentType()?.contains(AssessmentType.DocumentRubric) == true) {

            if (this.obdeRaFragment != null) {
                childFragmentManager.beginTransaction().remove(obdeRaFragment!!).commit()
            }

            val v = LayoutInflater.from(context).inflate(
                R.layout.no_document_layout,
                obdeRaContainer, false
            ) as ViewGroup
            val params = v.layoutParams as? FrameLayout.LayoutParams
            params?.topMargin = 64.toPixels()
            v.layoutParams = params
            obdeRaContainer?.addView(v)
        }

        // With no document URL the web view is hidden and the placeholder shown. Otherwise the URL
        // relative to the API base is loaded through the Google Docs viewer.
        if (gradable.documentURL.isNullOrEmpty()) {
            pdfWebView?.visibility = View.GONE
            noDocumentLayout.visibility = View.VISIBLE
        } else {
            val url = APIManager.baseURL() + gradable.documentURL

            pdfWebView?.settings?.javaScriptEnabled = true
            pdfWebView?.settings?.allowFileAccessFromFileURLs = false
            pdfWebView?.settings?.allowUniversalAccessFromFileURLs = false
            pdfWebView?.settings?.builtInZoomControls = false
            pdfWebView?.webChromeClient = WebChromeClient()
            // Returning false lets the web view load link targets itself instead of handing them
            // to another app.
            pdfWebView?.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                ): Boolean =
                    false

            }
            val src = "https://docs.google.com/viewer?url=$url&embedded=true"
            pdfWebView?.loadUrl(src)
            noDocumentLayout.visibility = View.GONE
        }
    }

    /**
     * Needs both the parent fragment manager and a gradable; without either, the old adapter, if
     * any, stays. A null currentItem means page 0.
     */
    private fun setupViewPageAdapter(currentItem: Int? = 0) {
        val fragmentManager = fragmentManager
        val gradable = gradable
        if (fragmentManager != null && gradable != null) {
            viewPagerAdapter = StudentPageAdapter(fragmentManager, gradable, this)
            viewPager?.adapter = viewPagerAdapter
            viewPager?.setCurrentItem(currentItem ?: 0, false)
        }
    }

    /**
     * Goes through runOnUiThread so network callbacks can call it. The bar belongs to the current
     * student page, and nothing happens once the fragment is detached.
     */
    fun showProgress() {
        activity?.runOnUiThread {
            getProgressBar()?.run {
                bringToFront()
                visibility = View.VISIBLE
                animate()
            }
        }
    }

    fun hideProgress() {
        activity?.runOnUiThread {
            getProgressBar()?.run {
                visibility = View.INVISIBLE
            }
        }
    }

    // Visually Indicate a successfully scanned form
    fun showScanComplete() {
        // Shown at once, then after 2 s faded out over 300 ms. The end action restores alpha 1 and
        // hides the view so the next call starts fully visible. The sound starts immediately, not
        // after the fade.
        scanCompleteImageView?.run {
            bringToFront()
            visibility = View.VISIBLE
            animate()
                    .setStartDelay(2_000)
                    .setDuration(300)
                    .alpha(0f)
                    .withEndAction({
                        alpha = 1f
                        visibility = View.INVISIBLE
                    })
                    .start()
        }
        mediaPlayer?.start()
    }

    // Send the scanned answers for the matching student to Mothership
    fun sendObdeRaResultToMothership(result: ObdeRaResult) {
        // The scanned id is matched with getStudentWithCustomID, and missing answers are sent as
        // an empty string.
        val gradable = gradable
        val studentId = result.id
        val student = gradable?.getStudentWithCustomID(studentId)
        val answerString = result.answersString ?: ""

        // The request is sent only when the gradable and the scanned student are present; an ID
        // that matches no student is reported. A failure is reported and frees the camera.
        if (gradable != null && student != null) {
            APIClient.updateAnswers(gradable, student, answerString, object : AnswerEditCallback {
                override fun onFailure(e: IOException?, call: Call?) {
                    Log.i(LOG_TAG, "Update Answers failure")
                    hideProgress()
                    activity?.runOnUiThread {
                        obdeRaFragment?.setCameraIsBusy(false)
                        rootView?.let { Snackbar.make(it, "There was an error while saving the scanned answers", Snackbar.LENGTH_LONG).show() }
                    }
                }

                override fun onSuccess(updatedGradable: Gradable) {
                    // This local shadows the fragment's activity. If the host is not a
                    // GradeActivity, every step below is skipped, including freeing the camera.
                    val activity = activity as? GradeActivity
                    activity?.loadGradable(updatedGradable)

                    // Looked up again in the updated gradable, so the selection refers to the
                    // returned data rather than the old student object.
                    val student = updatedGradable.getStudentWithCustomID(studentId)
                    student?.let {
                        activity?.setSelectedStudent(student)
                    }
                    activity?.runOnUiThread {
                        obdeRaFragment?.updateMode()
                        showScanComplete()
                        obdeRaFragment?.setCameraIsBusy(false)
                    }
                    Log.i(LOG_TAG, "Update Answers success")
                }
            })
        } else if (studentId != null) {
            rootView?.let { Snackbar.make(it, "No student with the ID $studentId", Snackbar.LENGTH_LONG).show() }
        }
    }

    /**
     * OK brings back the updated gradable and the scan result under the keys "updated_gradable"
     * and "result". Cancel only refreshes the scanner mode, and any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VALIDATE_GC_ANSWERS_REQUEST && resultCode == Activity.RESULT_OK) {
            val returnedGradable = data?.extras?.get("updated_gradable") as Gradable?
            val obdeRaResultFromValidate = data?.extras?.get("result") as ObdeRaResult?
            updateUIForValidationSaved(returnedGradable, obdeRaResultFromValidate)
        } else if (requestCode == VALIDATE_GC_ANSWERS_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            obdeRaFragment?.updateMode()
        }
    }

    private fun updateUIForValidationSaved(
            gradable: Gradable?,
            result: ObdeRaResult?
    ) {
        // The camera is re-enabled at once; selecting the student and the completion feedback wait
        // 800 ms. Handler() binds to the calling thread's looper, which here is the main thread.
        obdeRaFragment?.setCameraEnabled(true)
        // wait 800 ms before updating the selected student
        Handler().postDelayed({
            if (gradable != null && result != null) {
                // Null once the user has left the screen.
                val activity = activity as GradeActivity?
                val studentId = result.id
                activity?.loadGradable(gradable)

                val student = gradable.getStudentWithCustomID(studentId)
                student?.let {
                    activity?.setSelectedStudent(student)
                }
            }
            // Runs even when the gradable or result is null, so the scanner is always freed after
            // a saved validation.
            activity?.runOnUiThread {
                obdeRaFragment?.updateMode()
                showScanComplete()
                obdeRaFragment?.setCameraIsBusy(false)
            }
        }, 800)
    }

    /**
     * A null result is dropped and nothing is sent.
     */
    override fun onObdeRaSuccess(result: ObdeRaResult?) {
        if (result != null) {
            sendObdeRaResultToMothership(result)
        }
    }

    override fun onObdeRaValidateFailedResult(
            failedResult: FailedObdeRaScanResult,
            itemsToValidate: ArrayList<Int>
    ) {
        // The empty result has one slot per item to validate and is used only when the failed scan
        // has no ObdeRa ID.
        val result = ObdeRaResult.CREATOR.emptyResult(itemsToValidate.size)

        // With an id, the user chooses between retrying and recording a blank. Without one, the
        // validation screen opens with the empty result.
        if (failedResult.obderaId != null) {
            showEmptyScanAlertDialog(failedResult)
        } else {
            startValidationActivity(result, itemsToValidate)
        }
    }

    override fun onObdeRaValidateResult(
            result: ObdeRaResult,
            itemsToValidate: ArrayList<Int>
    ) {
        // Indices point into allAssessmentItems, and DoubleBubble items are dropped. For example,
        // [2, 5, 7] with item 5 a DoubleBubble becomes [2, 7]. With no gradable the item is null,
        // its type is not DoubleBubble, and every index is kept.
        val filteredItemsToValidate = itemsToValidate.filter {
            val item = gradable?.allAssessmentItems?.get(it)
            item?.itemType != AssessmentItemType.DoubleBubble
        } as ArrayList<Int>

        // If nothing is left to check, the result is sent at once with the progress bar shown.
        if (filteredItemsToValidate.size > 0) {
            startValidationActivity(result, filteredItemsToValidate)
        } else {
            showProgress()
            sendObdeRaResultToMothership(result)
        }
    }

    fun showEmptyScanAlertDialog(failedResult: FailedObdeRaScanResult) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
                "ObdeRa was unable to read student responses. " +
                        "Please take a minute to check the following:\n" +
                        "Dim Lighting\n" +
                        "Fuzzy Camera\n" +
                        "Blank Form\n"
        )

        builder.setTitle("ObdeRa Needs Some Help")
        // Retrying only resets the camera and sends nothing.
        builder.setPositiveButton("Try Again") { _, _ ->
            obdeRaFragment?.resetCameraView()
        }
        // Recording as blank sends an empty answer set, sized to the failed scan's answers. It
        // carries the ObdeRa ID so the student can be matched.
        builder.setNegativeButton("Record as Blank") { _, _ ->
            val emptyResult = ObdeRaResult.CREATOR
                    .emptyResult(failedResult.answers.size)
            emptyResult.id = failedResult.obderaId
            showProgress()
            sendObdeRaResultToMothership(emptyResult)
            // The camera is reset right after the request starts, before any response; the log
            // records the busy flag at that point.
            obdeRaFragment?.resetCameraView()
            Log.d(LOG_TAG, "ObdeRaFragment is busy: ${obdeRaFragment?.isCameraBusy}")
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun startValidationActivity(
            result: ObdeRaResult,
            itemsToValidate: ArrayList<Int>
    ) {
        // Started from the fragment, so the result returns to this fragment's onActivityResult.
        // The extras keys must match what ValidateObdeRaActivity reads.
        val intent = Intent(activity, ValidateObdeRaActivity::class.java)
        intent.putExtra("gradable", gradable)
        intent.putExtra("result", result)
        intent.putExtra("items_to_validate", itemsToValidate)
        startActivityForResult(intent, VALIDATE_GC_ANSWERS_REQUEST)
        // The scanner mode is updated as soon as the screen is launched.
        obdeRaFragment?.updateMode()
    }

    fun onEditAnswerSave(gradable: Gradable, answerEdit: AnswerEdit) {
        // The cast throws if the host is not a GradeActivity.
        val gradeActivity = activity as GradeActivity
        gradeActivity.updateGradable(gradable)

        val classroom = gradable.classroom
        if (classroom != null) {
            // Keeps the logged-in teacher's copy of the classroom in step with the saved gradable.
            TeacherManager.loggedInTeacher?.updateClassroom(classroom)
        }
        // Captured now, so the delayed snackbar uses the view present at save time.
        val rootView = rootView
        // show the saved state after a short delay
        Handler().postDelayed({
            showScanComplete()
            rootView?.let { view ->
                Snackbar.make(view, "Answers Saved", Snackbar.LENGTH_LONG).show() }
        }, 800)
    }

    /**
     * Shows a fixed message; the error itself is not passed in.
     */
    fun onEditError() {
        rootView?.let {
            Snackbar.make(it, "There was an error while editing the answers",
                    Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Expanding the panel also turns the camera off through the panel state listener.
     */
    override fun onEvidenceTabSelected(evidenceFragment: EvidenceFragment) {
        slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        hideBottomNavContainer()
    }

    override fun onScoreTabSelected(scoreReportFragment: ScoreReportFragment, evidenceFragment: EvidenceFragment) {
        obdeRaFragment?.view?.visibility = View.VISIBLE
        pdfWebView?.visibility = View.GONE
        // Anchoring from EXPANDED turns the camera back on through the state listener.
        slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.ANCHORED
        showBottomNavContainer()
    }

    override fun onDocumentTabSelected() {
        obdeRaFragment?.view?.visibility = View.GONE
        pdfWebView?.visibility = View.VISIBLE
        // Collapsing from EXPANDED also turns the camera on, while the scanner view is hidden.
        slidingLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        hideBottomNavContainer()
    }

    /**
     * With five students, index 0 enables next only and index 4 enables previous only. A student
     * not in the list gives -1 and both arrows are disabled. Without a gradable, the buttons are
     * left unchanged.
     */
    fun attemptToEnableStudentButtons(selectedStudent: Student?) {
        val students = gradable?.sortedStudents ?: return
        val studentIndex = students.indexOf(selectedStudent)
        if (studentIndex < (students.size - 1) && studentIndex >= 0) {
            enableNextButton()
        } else {
            disableNextButton()
        }

        if (studentIndex > 0) {
            enablePreviousButton()
        } else {
            disablePreviousButton()
        }
    }

    /**
     * Each button toggle runs through runOnUiThread and is skipped when detached. Disabled arrows
     * use the gray image; enabled ones use the orange image with a primaryButtonBackground tint.
     */
    fun disablePreviousButton() {
        activity?.runOnUiThread {
            previousStudentButton?.isEnabled = false
            previousStudentButton?.setImageResource(R.drawable.ic_arrow_left_gray)
        }
    }

    fun enablePreviousButton() {
        activity?.runOnUiThread {
            previousStudentButton?.isEnabled = true
            previousStudentButton?.setImageResource(R.drawable.ic_arrow_left_orange)
            previousStudentButton?.setColorFilter(resources.getColor(R.color.primaryButtonBackground),
                    android.graphics.PorterDuff.Mode.SRC_ATOP)
        }
    }

    fun disableNextButton() {
        activity?.runOnUiThread {
            nextStudentButton?.isEnabled = false
            nextStudentButton?.setImageResource(R.drawable.ic_arrow_right_gray)
        }
    }

    fun enableNextButton() {
        activity?.runOnUiThread {
            nextStudentButton?.isEnabled = true
            nextStudentButton?.setImageResource(R.drawable.ic_arrow_right_orange)
            nextStudentButton?.setColorFilter(resources.getColor(R.color.primaryButtonBackground),
                    android.graphics.PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * INVISIBLE keeps the container's space in the layout, so the panel does not shift.
     */
    fun hideBottomNavContainer() {
        activity?.runOnUiThread {
            bottomNavContainer?.visibility = View.INVISIBLE
        }
    }

    fun showBottomNavContainer() {
        activity?.runOnUiThread {
            bottomNavContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * The arguments bundle is empty, so the student and gradable arrive later through bindGradable
     * and selectedStudent.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
                GraderFragment().apply {
                    arguments = Bundle().apply {

                    }
                }
    }
}
