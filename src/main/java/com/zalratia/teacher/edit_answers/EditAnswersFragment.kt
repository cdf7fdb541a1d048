/*
 * Lets a teacher change one student's scanned answers for a gradable and save them to the server.
 * newInstance stores the gradable in TeacherManager.cachedGradables under its accessHash and puts
 * only that hash and the student id in the arguments, and onCreate reads them back from that
 * cache. onCreateView wires the buttons, then bindAnswersInfo wraps the student's scores in an
 * AnswerEdit and shows it through an EditAnswersAdapter. The fragment listens to that AnswerEdit
 * and enables Save once it reports changes. Save sends the answers string through
 * APIClient.updateAnswers, and results go to the listener set with
 * setOnEditAnswerInteractionListener.
 */
package com.zalratia.teacher.edit_answers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.grader.StudentInfoFragment
import com.zalratia.teacher.models.AnswerEdit
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ItemScore
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.AnswerEditCallback
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.enableButton
import java.io.IOException
import okhttp3.Call

/**
 * The bundle holds only the hash, so the gradable must still be in TeacherManager.cachedGradables
 * when onCreate runs.
 */
private const val ARG_GRADABLE_HASH = "ea_gradable_hash"
private const val ARG_STUDENT_ID = "ea_student_id"

class EditAnswersFragment : Fragment(), AnswerEdit.OnAnswerEditListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var saveButton: Button
    private var gradable: Gradable? = null
    private var student: Student? = null
    private var studentInfoFragment: StudentInfoFragment? = null
    private var answerEdit: AnswerEdit? = null
    private var recyclerViewAdapter: EditAnswersAdapter? = null
    private lateinit var linearLayoutManager: LinearLayoutManager

    private var listener: OnEditAnswerInteractionListener? = null

    /**
     * onEditAnswerSave receives the gradable returned by the update call, not the one that was
     * edited.
     */
    interface OnEditAnswerInteractionListener {
        fun onEditAnswerSave(gradable: Gradable, answerEdit: AnswerEdit)
        fun onEditError()
        fun onEditAnswerCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing hash becomes an empty key, and a missing student id reads as 0; if the
            // lookup fails, gradable and student stay null, nothing is bound and Save reports
            // onEditError.
            val hash = it.getString(ARG_GRADABLE_HASH) ?: ""
            gradable = TeacherManager.cachedGradables[hash]
            val studentId = it.getLong(ARG_STUDENT_ID)
            student = gradable?.getStudentWithID(studentId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_edit_answers, container, false)

        recyclerView = rootView.findViewById(R.id.edit_answer_recycler_view)
        progressBar = rootView.findViewById(R.id.progress_bar)
        saveButton = rootView.findViewById(R.id.edit_answer_save_button)
        saveButton.setOnClickListener {
            // These values are copied into locals so the null checks still hold inside the request
            // callbacks.
            val editedGradable = gradable
            val editedAnswerEdit = answerEdit
            if (editedGradable != null && editedAnswerEdit != null) {
                showProgress()
                val updateStudent =
                    editedGradable.getStudentWithCustomID(editedAnswerEdit.studentCustomId.toLong())
                val answersString = editedAnswerEdit.getAnswersString()
                APIClient.updateAnswers(editedGradable, updateStudent!!, answersString, object :
                    AnswerEditCallback {
                    override fun onSuccess(updatedGradable: Gradable) {
                        // The listener call is wrapped in runOnUiThread, so the host gets the
                        // saved gradable on the main thread.
                        activity?.runOnUiThread {
                            hideProgress()
                            listener?.onEditAnswerSave(updatedGradable, editedAnswerEdit)
                        }
                    }

                    override fun onFailure(e: IOException?, call: Call?) {
                        // hideProgress posts its own work to the UI thread, but onEditError here
                        // runs on whatever thread calls onFailure.
                        hideProgress()
                        listener?.onEditError()
                    }
                })
            } else {
                // Reached when no gradable or AnswerEdit has been bound yet.
                listener?.onEditError()
            }
        }

        val cancelButton: Button = rootView.findViewById(R.id.edit_answer_cancel_button)
        cancelButton.setOnClickListener {
            listener?.onEditAnswerCancel()
        }

        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager

        // Hide the drawer (side menu) button in StudentInfoFragment.
        studentInfoFragment =
            childFragmentManager.findFragmentById(R.id.student_info_fragment) as StudentInfoFragment?
        studentInfoFragment?.setDrawerButtonHidden(true)

        // This runs after recyclerView and studentInfoFragment are assigned, because
        // bindAnswersInfo uses both.
        val editedGradable = gradable
        val updatedStudent = student
        if (editedGradable != null && updatedStudent != null) {
            bindAnswersInfo(editedGradable, updatedStudent)
        }

        // Save starts dimmed and disabled; only onAnswerEdited enables it.
        saveButton.alpha = 0.5f
        disableButton(saveButton)

        return rootView
    }

    /**
     * Dims the list to half opacity over 200 ms and disables it while a request runs. The work is
     * posted to the UI thread, so it is safe to call from a callback thread.
     */
    private fun showProgress() {
        activity?.runOnUiThread {
            progressBar.visibility = View.VISIBLE
            progressBar.animate()
            recyclerView.isEnabled = false
            recyclerView.animate().setDuration(200).alpha(0.5f).start()
        }
    }

    fun hideProgress() {
        activity?.runOnUiThread {
            progressBar.visibility = View.INVISIBLE
            recyclerView.isEnabled = true
            recyclerView.animate().setDuration(200).alpha(1.0f).start()
        }
    }

    /**
     * Each call builds a new AnswerEdit and adapter and replaces the stored gradable and student.
     * It needs the view created, for the lateinit recyclerView, and an attached activity, because
     * requireActivity throws otherwise.
     */
    fun bindAnswersInfo(gradable: Gradable, student: Student) {
        this.gradable = gradable
        this.student = student

        val itemScores = gradable.getItemScoresForStudent(student)
        val assessmentItems = gradable.allAssessmentItems
        val studentProgress = gradable.getStudentProgress(student)
        val studentCustomID = student.customId
        val answerEditObject = AnswerEdit(studentCustomID, itemScores, studentProgress, assessmentItems)
        answerEditObject.addOnAnswerEditListener(this)
        answerEdit = answerEditObject

        val adapter = EditAnswersAdapter(answerEditObject, requireActivity())
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
        recyclerViewAdapter = adapter

        // If the child StudentInfoFragment was not found, the student header is not updated.
        studentInfoFragment?.bindStudentInfo(student, gradable)
    }

    fun setOnEditAnswerInteractionListener(listener: OnEditAnswerInteractionListener?) {
        this.listener = listener
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener means request callbacks that arrive after detach reach no host.
        listener = null
    }

    /**
     * The button is only enabled here; nothing in this fragment disables it again if the edits are
     * undone.
     */
    override fun onAnswerEdited(itemScore: ItemScore, studentCustomId: String, answerEdit: AnswerEdit) {
        if (answerEdit.hasChanges) {
            enableButton(saveButton)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(gradable: Gradable, student: Student): EditAnswersFragment {
            val fragment = EditAnswersFragment()
            val args = Bundle()
            // Writes into the shared cache and replaces any gradable already stored under the same
            // hash.
            TeacherManager.cachedGradables[gradable.accessHash] = gradable
            args.putString(ARG_GRADABLE_HASH, gradable.accessHash)
            args.putLong(ARG_STUDENT_ID, student.id)
            fragment.arguments = args
            return fragment
        }
    }
}
