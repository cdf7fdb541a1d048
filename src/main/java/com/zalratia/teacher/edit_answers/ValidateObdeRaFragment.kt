/*
 * Confirms scanned answers and, when needed, asks for a student's custom id before saving. State
 * comes in through newInstance arguments read in onCreate, or through bindObdeRaInfo called by the
 * host, and onCreateView binds whatever state is present. In id mode the save button writes the
 * typed id into the result and leaves id mode once the gradable knows that student. Otherwise it
 * sends the answers through APIClient.updateAnswers, dims the list while waiting, and reports the
 * outcome to the listener. The flag's setter keeps the adapter rows, header and button text in
 * step.
 */
package com.zalratia.teacher.edit_answers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.StudentInfoFragment
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ObdeRaResult
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.AnswerEditCallback
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.enableButton
import java.io.IOException
import okhttp3.Call

private const val ARG_ITEMS_TO_VALIDATE = "items_to_validate"
private const val ARG_RESULT = "result"
private const val ARG_GRADABLE = "gradable"
private const val ARG_VALIDATE_STUDENT_ID= "validate_student_id"

class ValidateObdeRaFragment : Fragment() {


    private var gradable = Gradable()
    private var itemsToValidate: ArrayList<Int>? = null
    private var result : ObdeRaResult? = null
    private var shouldValidateStudentId = false
    /**
     * Pushes the flag to the adapter, refreshes the rows and relabels the views before storing it.
     * Before onCreateView the adapter and views are null, so only the field changes.
     */
    private set(shouldValidate) {
        recyclerViewAdapter?.let {
            it.validateStudentId = shouldValidate
        }

        recyclerViewAdapter?.notifyDataSetChanged()
        adjustViewForStudentValidationStatus(shouldValidate)
        field = shouldValidate

    }
    private var linearLayoutManager: LinearLayoutManager? = null
    private var listener: OnValidateFragmentListener? = null
    private var recyclerViewAdapter : ValidateObdeRaAdapter? = null
    private var recyclerView : RecyclerView? = null
    private var progressBar : ProgressBar? = null
    private var studentInfoFragment : StudentInfoFragment? = null
    private var saveButton: Button? = null
    private var headerTextView: TextView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments exist only when the fragment was built by newInstance.
        arguments?.let {
           itemsToValidate = it.getIntegerArrayList(ARG_ITEMS_TO_VALIDATE)
            // Arguments must carry a gradable and a result; "!!" crashes otherwise. When arguments
            // are null, gradable stays empty until bindObdeRaInfo.
            gradable = it.getParcelable<Gradable>(ARG_GRADABLE)!!
            // Runs the setter; this early in the lifecycle only the field is set.
            shouldValidateStudentId = it.getBoolean(ARG_VALIDATE_STUDENT_ID)
            result = it.getParcelable<ObdeRaResult>(ARG_RESULT)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val fragmentView = inflater.inflate(R.layout.fragment_validate_grade_cam,container, false)
        recyclerView = fragmentView.findViewById(R.id.validate_gc_recycler_view)
        // The student panel is a child fragment from the inflated layout, so it may be null if the
        // layout lacks it.
        studentInfoFragment = (childFragmentManager.findFragmentById(R.id.student_info_fragment) as StudentInfoFragment?)

        progressBar = fragmentView.findViewById(R.id.progress_bar)
        headerTextView = fragmentView.findViewById(R.id.validate_header_text_view)
        saveButton = fragmentView.findViewById(R.id.validate_gc_save_button)
        saveButton?.setOnClickListener {
            if (shouldValidateStudentId) {
                result?.let {
                    // Empty or non-numeric input gives a null id, which the next line treats as an
                    // unknown student.
                    it.id = this.recyclerViewAdapter?.getStudentID()?.toLongOrNull()
                }
                // An unknown id keeps the screen in id mode; only a known one leaves it.
                val student = gradable.getStudentWithCustomID(result?.id) ?: return@setOnClickListener
                // Switches the adapter to answer rows and relabels the button to "Save".
                shouldValidateStudentId = false
                studentInfoFragment?.bindStudentInfo(student, gradable)
            } else {
                this.result?.let {
                    sendObdeRaResultToMothership(it)
                }
            }
        }

        fragmentView.findViewById<Button>(R.id.validate_gc_cancel_button).setOnClickListener {
             listener?.onValidateCancelTapped()
        }

        linearLayoutManager = LinearLayoutManager(this.activity)
        recyclerView?.layoutManager = linearLayoutManager
        // Local copies let the null checks below smart-cast the mutable fields.
        val gradable = gradable
        val itemsToValidate = itemsToValidate
        val result = result
        // The result carries the student's custom id, as in the activity and the save path.
        val student = gradable.getStudentWithCustomID(result?.id)
        // Without a student for that id, the id is asked for, as in the activity.
        if (itemsToValidate != null && result != null) {
            // A flag that came from the arguments keeps id mode on even when the student is found.
            bindObdeRaInfo(gradable, student, result, itemsToValidate, this.shouldValidateStudentId || student == null)
        }
        return fragmentView

    }

    private fun sendObdeRaResultToMothership(result: ObdeRaResult) {
        val student = gradable.getStudentWithCustomID(result.id)
        // A null answers string is sent as an empty one.
        val answers = result.getAnswersString() ?: ""
        showProgress()
        APIClient.updateAnswers(gradable,student!!, answers, object : AnswerEditCallback {
            override fun onSuccess(updatedGradable: Gradable) {
                // The success callback posts to the UI thread before touching views or the
                // listener.
                activity?.runOnUiThread {
                    hideProgress()
                    listener?.onValidationSaved(result, updatedGradable)
                }
            }

            override fun onFailure(e: IOException?, call: Call?) {
                // hideProgress posts its own view changes to the UI thread.
                hideProgress()
                listener?.onValidateError()
            }
        })
    }

    private fun showProgress() {
       activity?.runOnUiThread {
            disableButton(saveButton)
            progressBar?.visibility = View.VISIBLE
            progressBar?.animate()
            recyclerView?.isEnabled = false
            // Fades the list to half opacity over 200 ms while the request runs; hideProgress
            // restores full opacity.
            recyclerView?.animate()?.setDuration(200)?.alpha(.5F)?.start()
        }
    }

    private fun hideProgress() {
        activity?.runOnUiThread {
            enableButton(saveButton)
            progressBar?.visibility = View.INVISIBLE
            recyclerView?.isEnabled = true
            recyclerView?.animate()?.setDuration(200)?.alpha(1F)?.start()
        }
    }

    private fun adjustViewForStudentValidationStatus(shouldValidateStudentId: Boolean) {

        // In id mode the button reads "Continue" because it leads to the student check rather than
        // saving.
        saveButton?.text = if (shouldValidateStudentId) "Continue" else "Save"
        headerTextView?.text = if (shouldValidateStudentId) "Enter Student ID to Continue" else "Please verify the following items."
    }

    fun setOnValidateFragmentListener(listener : OnValidateFragmentListener) {
        this.listener = listener
    }
    override fun onDetach() {
        super.onDetach()
        // Clears the listener so a request finishing after detach reaches no host.
        this.listener = null
    }


    /**
     * Implemented by the host to receive the cancel, save and error outcomes.
     */
    interface OnValidateFragmentListener {
               fun onValidateSaveTapped(gradable: Gradable, itemsToValidate: ArrayList<Int>, result: ObdeRaResult)
               fun onValidateCancelTapped()
               fun onValidateError()
               fun onValidationSaved(result: ObdeRaResult, updatedGradable: Gradable)
    }

    /**
     * Replaces all state and builds a fresh adapter. Assigning the flag first runs the setter on
     * any previous adapter, and the new adapter then starts with the same flag. The student panel
     * is bound only when a student is given.
     */
    fun bindObdeRaInfo(gradable: Gradable, student: Student?, result: ObdeRaResult, itemsToValidate: ArrayList<Int>, shouldValidateStudentId: Boolean) {
        this.gradable = gradable
        this.result = result
        this.itemsToValidate = itemsToValidate
        this.shouldValidateStudentId = shouldValidateStudentId
        recyclerViewAdapter = ValidateObdeRaAdapter(gradable, result, itemsToValidate, shouldValidateStudentId)
        recyclerView?.adapter = recyclerViewAdapter
        adjustViewForStudentValidationStatus(shouldValidateStudentId)
        student?.let { studentInfoFragment?.bindStudentInfo(it, gradable) }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param gradable Gradable
         * @param result ObdeRaResult
         * @param itemsToValidate Indexes of the assessment items to verify
         * @param shouldValidateStudentId Bool of whether or not we should prompt the user for student id
         * @return A new instance of fragment ValidateObdeRaFragment.
         */
        @JvmStatic
        fun newInstance(gradable: Gradable, result: ObdeRaResult, itemsToValidate: ArrayList<Int>, shouldValidateStudentId: Boolean) =
            ValidateObdeRaFragment().apply {
                // These keys match the ones that onCreate reads back.
                arguments = Bundle().apply {
                    putIntegerArrayList(ARG_ITEMS_TO_VALIDATE, itemsToValidate)
                    putParcelable(ARG_GRADABLE, gradable)
                    putParcelable(ARG_RESULT, result)
                    putBoolean(ARG_VALIDATE_STUDENT_ID, shouldValidateStudentId)
                }
            }
    }
}
