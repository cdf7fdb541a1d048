/*
 * Shows a bottom bar with buttons for the item list, the student drawer, evidence, save, discard
 * and lock. Each tap is passed to the host through OnTEIBottomNavigationInteraction. If the host
 * does not implement it, taps do nothing. Save and discard start disabled. The host later calls
 * setButtonsEnabled with the pending change count, which toggles both buttons and relabels
 * discard. setLockButtonState swaps the lock icon and its tint to show the lock state.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.zalratia.teacher.R

class TEIBottomNavigationFragment : Fragment() {
    /**
     * Stays null when the host does not implement the interface, and every tap handler calls it
     * with ?.
     */
    private var listener: OnTEIBottomNavigationInteraction? = null
    private lateinit var saveButton: Button
    private lateinit var discardButton: Button
    private lateinit var lockButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tei_bottom_navigation_view, container, false)

        view.findViewById<ImageButton>(R.id.assessment_items_button).setOnClickListener {
            assessmentItemButtonTapped()
        }
        view.findViewById<ImageButton>(R.id.teigrader_student_list_button).setOnClickListener {
            studentDrawerButtonTapped()
        }
        view.findViewById<ImageButton>(R.id.evidence_button).setOnClickListener {
            listener?.onEvidenceTapped()
        }
        saveButton = view.findViewById<Button>(R.id.save_changes_button).apply {
            setOnClickListener {
                listener?.onSaveTapped()
            }
        }
        discardButton = view.findViewById<Button>(R.id.discard_button).apply {
            setOnClickListener {
                listener?.onDiscardTapped()
            }
        }
        lockButton = view.findViewById<ImageButton>(R.id.teigrader_lock_button).apply {
            setOnClickListener {
                listener?.onLockTapped()
            }
        }

        // Both action buttons start disabled with the placeholder label reached through
        // setButtonsEnabled's zero-count path only once a count is passed. Here the count is null,
        // so discard gets the plural string for 0.
        setButtonsEnabled(false, null)

        return view
    }

    fun assessmentItemButtonTapped() {
        listener?.onAssessmentItemsButtonTapped()
    }

    fun studentDrawerButtonTapped() {
        listener?.onStudentDrawerButtonTapped()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unlike the other fragments on this screen, attach does not throw for a host without the
        // interface; the listener simply stays null.
        if (context is OnTEIBottomNavigationInteraction) {
            listener = context
        }
    }

    interface OnTEIBottomNavigationInteraction {
        fun onAssessmentItemsButtonTapped()
        fun onStudentDrawerButtonTapped()
        fun onSaveTapped()
        fun onDiscardTapped()
        fun onLockTapped()
        fun onEvidenceTapped()
    }

    /**
     * Returns early while detached, since resources cannot be read without an activity, and
     * before onCreateView has set the lateinit buttons.
     */
    fun setButtonsEnabled(enabled : Boolean, numberOfPendingChanges : Int?) {
        if (activity == null || !this::discardButton.isInitialized) return

        updateButtonState(saveButton, enabled)
        updateButtonState(discardButton, enabled)
        val number = numberOfPendingChanges ?: 0
        // Matches on the raw argument. A count of 0 uses the placeholder string. Any other value,
        // including null (formatted as 0), uses the plural resource. For example 3 gives the
        // quantity string for 3.
        discardButton.text = when (numberOfPendingChanges) {
            0 -> resources.getString(R.string.discard_placeholder)
            else -> resources.getQuantityString(R.plurals.discardButton, number, number)
        }
    }

    /**
     * isEnabled changes at once, while the alpha animates to 1 (enabled) or 0.5 (disabled) over
     * 300 ms.
     */
    fun updateButtonState(button: Button, enabled : Boolean) {
        button.isEnabled = enabled
        val opacity = when (enabled) {
            true -> 1f
            else -> 0.5f
        }
        button.animate().alpha(opacity).setDuration(300).start()
    }

    /**
     * Locked shows ic_lock tinted chrimson; unlocked shows ic_unlock tinted electric. While
     * detached, activity is null, so no drawable is loaded and the button stays unchanged.
     */
    fun setLockButtonState(locked : Boolean) {
        val image = when (locked) {
            true -> activity?.resources?.getDrawable(R.drawable.ic_lock, activity?.theme)
            else -> activity?.resources?.getDrawable(R.drawable.ic_unlock, activity?.theme)
        }

        val color = when (locked) {
            true -> activity?.resources?.getColor(R.color.chrimson, activity?.theme)
            else -> activity?.resources?.getColor(R.color.electric, activity?.theme)
        }

        if (image != null) {
            // A missing color, when the activity is gone between the two lookups, falls back to
            // black.
            image.setTint(color ?: Color.BLACK)
            lockButton.setImageDrawable(image)
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): TEIBottomNavigationFragment {

            return TEIBottomNavigationFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }
}
