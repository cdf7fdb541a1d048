/*
 * Keypad for entering one student's raw score on a gradable. The display starts with the student's
 * stored total, or NS when there is none. Typed digits first replace that value and then extend
 * it, and delete and clear edit it. Each change to newScore is reported to the listener set by
 * setListener, including the reset to null whenever a score is redisplayed. Setting gradable or
 * selectedStudent redraws the total possible and the score on the UI thread.
 */
package com.zalratia.teacher.raw_grader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.Student
import com.zalratia.teacher.utilities.dismissKeyboard

internal const val ARG_SELECTED_STUDENT = "selected_student"

class RawScoreKeypadFragment : Fragment() {
    private var studentScoreTextView: TextView? = null
    private var totalPossibleTextView: TextView? = null
    private var listener: OnRawScoreKeyboardFragmentInteractionListener? = null
    private var gradable: Gradable? = null
        set(value) {
            field = value
            activity?.runOnUiThread {
                totalPossibleTextView?.text = gradable?.totalPossiblePoints.toString()
            }
            // Redraws the score for the student already selected, which also resets newScore.
            fillStudentScore(selectedStudent)
        }
    var newScore: Int? = null
        set(value) {
            field = value
            // Fires on every assignment, so the reset in fillStudentScore sends null and
            // clearTapped sends 0.
            listener?.onNewScoreEntered(value)
        }
    var selectedStudent: Student? = null
        set(value) {
            field = value
            activity?.runOnUiThread {
               totalPossibleTextView?.text = gradable?.totalPossiblePoints.toString()
            }
            fillStudentScore(value)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // With the empty Bundle from newInstance the key is absent, so null is set through the
            // setter.
            selectedStudent = it.getParcelable(ARG_SELECTED_STUDENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_raw_score_keypad, container, false)
        totalPossibleTextView = view.findViewById(R.id.raw_score_possible_text_view)
        studentScoreTextView = view.findViewById(R.id.raw_score_student_score_text_view)
        totalPossibleTextView?.text = gradable?.totalPossiblePoints.toString()
        fillStudentScore(selectedStudent)

        val clearButton = view.findViewById<Button>(R.id.raw_score_keyboard_clear_button)
        clearButton.setOnClickListener {
            clearTapped(clearButton)
        }
        val deleteButton = view.findViewById<ImageButton>(R.id.raw_score_keyboard_delete_button)
        deleteButton.setOnClickListener {
            deleteTapped(deleteButton)
        }
        return view
    }
    fun setListener(listener: OnRawScoreKeyboardFragmentInteractionListener?) {
        this.listener = listener
    }
    fun fillStudentScore(student: Student?) {
        activity?.runOnUiThread {
            // The shown score replaces any typed one, so the next digit starts a new score.
            newScore = null
            // A null total from the gradable, or no gradable at all, falls through to showing NS.
            gradable?.totalScoreForStudent(student)?.let {
                studentScoreTextView?.text = it.toString()
                return@runOnUiThread
            }
            studentScoreTextView?.text = "NS"
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hides any open soft keyboard as soon as the keypad attaches to its activity.
        activity?.let {
            it.dismissKeyboard()
        }
    }
    override fun onDetach() {
        super.onDetach()
        listener = null
    }
    interface OnRawScoreKeyboardFragmentInteractionListener {
        fun onNewScoreEntered(newScore: Int?)
    }

    companion object {

        @JvmStatic fun newInstance() = RawScoreKeypadFragment().apply {
            arguments = Bundle()
        }
    }

    fun bindGradable(gradable: Gradable) {
        this.gradable = gradable
        fillStudentScore(selectedStudent)
    }
    fun numberTapped(button: Button) {
        var currentScoreText = studentScoreTextView?.text.toString()
        gradable?.totalScoreForStudent(selectedStudent)
        // The first digit typed replaces the shown score instead of appending to it
        if (newScore == null) {
            currentScoreText = ""
        }

        // For example, with 45 shown and newScore null, tapping 7 shows 7. Tapping 3 next shows 73
        // and sets newScore to 73.
        val newScoreText = currentScoreText + button.text
        // A digit that would overflow Int is ignored.
        newScore = newScoreText.toIntOrNull() ?: return
        studentScoreTextView?.text = newScoreText
    }
    fun deleteTapped(button: ImageButton) {
        val currentScoreText = studentScoreTextView?.text.toString()
        // Deleting from 73 shows 7 with score 7. Deleting the last digit clears to 0, and so does
        // deleting from NS, because N is not a number.
        if (currentScoreText.length > 1) {
            val newScoreText = currentScoreText.substring(0, currentScoreText.length - 1)
            studentScoreTextView?.text = newScoreText
            try {
                newScore = newScoreText.toInt()
            } catch (exception: Exception) {
                clearTapped(null)
            }
        } else {
            clearTapped(null)
        }
    }
    fun clearTapped(button: Button?) {
        // Clear leaves newScore at 0 rather than null, so a following digit 5 is appended and
        // shows 05 with score 5.
        newScore = 0
        studentScoreTextView?.text = newScore.toString()
    }
}
