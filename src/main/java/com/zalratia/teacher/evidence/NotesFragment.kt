/*
 * Shows one note in an outlined text field and keeps that field above the soft keyboard. A global
 * layout listener treats the keyboard as open when the part of the window hidden at the bottom is
 * more than 15% of the root height. It then highlights the outline and raises it by the keyboard
 * height, less the bottom nav height, plus 16.toPixels(). When the keyboard closes, it restores
 * that margin, dims the outline and drops focus. Evidence arrives through newInstance arguments or
 * bindEvidence, and getNote reads the text back. The host must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package com.zalratia.teacher.evidence

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.utilities.getBottomNavHeight
import com.zalratia.teacher.utilities.toPixels

private const val ARG_EVIDENCE = "evidence"

class NotesFragment : Fragment() {

    private var evidence: Evidence? = null
    private var listener: OnFragmentInteractionListener? = null
    private var textInputLayout: TextInputLayout? = null
    private var rootView: FrameLayout? = null
    private var outlineFrame: FrameLayout? = null
    private var titleTextView: TextView? = null
    /**
     * Set only by the delayed auto-start edit; until then, a layout without the keyboard neither
     * resets the margin nor clears focus.
     */
    private var firstLayoutComplete = false
    /**
     * Set to true by startEditing and cleared by the first layout with the keyboard visible, so a
     * later close of the keyboard counts as a dismissal and focus is dropped.
     */
    private var isFocusing = true
    /**
     * The activity sets this before the view exists; it is read on each layout until the first
     * auto-start edit runs.
     */
    private var shouldAutoShowKeyboard: Boolean= false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // newInstance stores the evidence under ARG_EVIDENCE, and the cast expects it to be
            // present.
            evidence = it.getParcelable<Parcelable>(ARG_EVIDENCE) as Evidence
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_notes, container, false)
        textInputLayout = view.findViewById(R.id.notes_text_input_layout)
        rootView = view.findViewById(R.id.root_view)
        outlineFrame = view.findViewById(R.id.notes_outline_frame)
        titleTextView = view.findViewById(R.id.notes_title_text_view)

        outlineFrame?.setOnClickListener { startEditing() }
        titleTextView?.setOnClickListener { startEditing() }

        // Example: root height 2000 and rect.bottom 1200 give a keypadHeight of 800, which is more
        // than 300 (15%), so the keyboard counts as open; with a bottom nav of 100 and
        // 16.toPixels() of 42, the margin becomes 742.
        val viewTreeObserver = rootView?.viewTreeObserver
        viewTreeObserver?.addOnGlobalLayoutListener {
            val rect = Rect()
            rootView?.getWindowVisibleDisplayFrame(rect)

            val screenHeight = rootView?.rootView?.height ?: 0
            val keypadHeight = screenHeight - rect.bottom
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                isFocusing = false
                updateTextInputBackground(true)
                val params = outlineFrame?.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = keypadHeight - (activity?.getBottomNavHeight() ?: 0) + 16.toPixels()
                outlineFrame?.layoutParams = params
            } else if(firstLayoutComplete) {
                val params = outlineFrame?.layoutParams as FrameLayout.LayoutParams
                params.bottomMargin = 16.toPixels()
                outlineFrame?.layoutParams = params
                updateTextInputBackground(false)

                if(!isFocusing){
                    attemptDisableEditText()
                }
            } else if(shouldAutoShowKeyboard) {
                textInputLayout?.editText?.postDelayed({
                    startEditing()
                    firstLayoutComplete = true
                }, 200)
            }
        }

        // bindEvidence can run before the view exists, when textInputLayout is still null; this
        // line applies the stored evidence once the view is built.
        evidence?.let { fillEditTextFromEvidence(it) }

        return view
    }

    fun setShouldAutoShowKeyboard(shouldAutoShow: Boolean) {
        shouldAutoShowKeyboard = shouldAutoShow
    }

    private fun attemptDisableEditText() {
        // Moving focus to the root takes it off the edit text.
        rootView?.requestFocus()
        isFocusing = false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The active state uses colorPrimary and the inactive state uses lightGray; both fall back to
     * gray when the fragment has no context.
     */
    private fun updateTextInputBackground(active: Boolean) {
        val background = outlineFrame?.background as GradientDrawable?
        val context = context
        if(active) {
            val color = if (context != null)  ContextCompat.getColor(context, R.color.colorPrimary) else Color.GRAY
            titleTextView?.setTextColor(color)
            background?.setStroke(1.toPixels(), color)
        } else{
            val color = if (context != null)  ContextCompat.getColor(context, R.color.lightGray) else Color.GRAY
            titleTextView?.setTextColor(color)
            background?.setStroke(1.toPixels(), color)
        }
    }

    fun bindEvidence(evidence: Evidence) {
        this.evidence = evidence
        fillEditTextFromEvidence(evidence)
    }

    private fun fillEditTextFromEvidence(evidence: Evidence) {
        textInputLayout?.editText?.setText(evidence.note)
    }

    /**
     * Empty text is returned as null, not as an empty string.
     */
    fun getNote(): String?{
        val text = textInputLayout?.editText?.text
        return if(text != null && text.isNotEmpty()) text.toString() else null
    }

    /**
     * Setting isFocusing first stops the layout listener from dropping focus before the keyboard
     * appears.
     */
    fun startEditing() {
        isFocusing = true
        textInputLayout?.editText?.requestFocus()
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(textInputLayout?.editText, InputMethodManager.SHOW_IMPLICIT)
        textInputLayout?.editText?.requestFocus()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        @JvmStatic
        fun newInstance(evidence: Evidence) =
                NotesFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_EVIDENCE, evidence)
                    }
                }
    }
}
