/*
 * Collects a six-character test id and hands it to the hosting activity, which must implement
 * OnFragmentInteractionListener or onAttach throws. The Next button and the keyboard's Done or
 * Enter action both reach onTestIdNextTapped, which sends the typed text and the button to the
 * host. The host then gives feedback through the progress and error methods. Any new typing clears
 * the snackbar and the field error, and onStop resets the field, the progress state and the
 * errors.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.zalratia.teacher.MCTextInputLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.enableButton

class TestIDFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onTestIdNextTapped(testID: String, button: Button?)
    }

    /**
     * Set only in onAttach and cleared in onDetach, so a tap while detached is dropped by the safe
     * call.
     */
    private var listener: OnFragmentInteractionListener? = null

    private var testIdTextInputEditText: AutoCompleteTextView? = null
    private var testIDTextInputLayout: MCTextInputLayout? = null
    private var testIDCard: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var nextButton: Button? = null
    private var rootView: FrameLayout? = null
    /**
     * Holds the indefinite snackbar from showErrorMessage until dismissErrorMessage dismisses it
     * and sets it to null.
     */
    var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {


        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_test_id, container, false)

        testIdTextInputEditText = view.findViewById(R.id.test_id_edit_text)
        testIDTextInputLayout = view.findViewById(R.id.test_id_edit_text_layout)
        testIDCard = view.findViewById(R.id.test_id_card)
        progressBar = view.findViewById(R.id.test_id_progress_bar)
        nextButton = view.findViewById(R.id.test_id_next_button)
        // The cast holds because this listener is only registered on nextButton.
        nextButton?.setOnClickListener { b ->  onTestIdNextTapped(b as Button) }

        val layout = view.findViewById<FrameLayout>(R.id.test_id_root_frame_layout)
        val viewTreeObserver = layout.viewTreeObserver
        // Focus the input while the soft keyboard is shown, otherwise the root layout
        viewTreeObserver?.addOnGlobalLayoutListener {
            val r = Rect()
            layout.getWindowVisibleDisplayFrame(r)
            val screenHeight = layout.rootView?.height ?: 0

            // Example: a root height of 2000 with a visible bottom of 1200 gives 800, which
            // exceeds 300 (15%), so the keyboard counts as shown. With no root view the height is
            // 0, the result is negative, and the root layout takes focus.
            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > (screenHeight * 0.15)) { //0.15 ratio is perhaps enough to determine keypad height.
                testIDTextInputLayout?.requestFocus()
            }
            else
            {
                layout.requestFocus()
            }
        }

        rootView = layout
        setupTestIDEditText()

        // The field starts empty, and onTextChanged only enables Next once the length is exactly
        // 6.
        disableButton(nextButton)

        return view
    }

    private fun setupTestIDEditText()
    {
        testIdTextInputEditText?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit clears a stale snackbar and the inline error before the length is
                // checked again.
                dismissErrorMessage()
                // The check is for an exact length: 5 or 7 characters both disable Next.
                if (s?.length == 6) {
                    enableButton(nextButton)
                }
                else
                {
                    disableButton(nextButton)
                }
            }

        })

        // IME_NULL also covers a hardware Enter key. Only a six-character id is submitted, and the
        // handled action is consumed so Enter submits once; otherwise the editor's default action
        // handling continues.
        testIdTextInputEditText?.setOnEditorActionListener { _, actionId: Int, _ ->

            if ((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) && testIdTextInputEditText?.text?.length == 6) {
                onTestIdNextTapped(nextButton)
                return@setOnEditorActionListener true
            }
            false
        }
    }

    fun onTestIdNextTapped(button: Button?)
    {
        val testId = testIdTextInputEditText?.text.toString()
        // Dismisses on the UI thread but keeps the snackbar reference, unlike dismissErrorMessage.
        activity?.runOnUiThread { snackbar?.dismiss() }
        listener?.onTestIdNextTapped(testId, button)
    }

    /**
     * Shows the spinner and dims the card to half opacity, fading over 300 ms when animated.
     */
    fun showProgressBar(animated: Boolean) {
        activity?.runOnUiThread {
            progressBar?.visibility = View.VISIBLE
            progressBar?.animate()
        }
        if (animated)
        {
            activity?.runOnUiThread { testIDCard?.animate()?.alpha(0.5f)?.setDuration(300)?.withEndAction {  }?.start() }

        }
        else
        {
            testIDCard?.alpha = 0.5f
        }

    }

    /**
     * Runs entirely on the UI thread. The end action sets the alpha back to 1.0 after the fade
     * completes.
     */
    fun hideProgressBar(animated: Boolean) {
        activity?.runOnUiThread {
            progressBar?.visibility = View.INVISIBLE

            if (animated) {
                testIDCard?.animate()?.alpha(1.0f)?.setDuration(300)?.withEndAction { testIDCard?.alpha = 1.0f }
                        ?.start()
            } else {
                testIDCard?.alpha = 1.0f
            }
        }
    }

    fun showErrorMessage(errorMessage: String) {

        rootView?.let {
            // LENGTH_INDEFINITE keeps it visible until the next edit, a Next tap,
            // dismissErrorMessage or onStop removes it.
            snackbar = Snackbar.make(it, errorMessage, Snackbar.LENGTH_INDEFINITE)
            snackbar?.show()
        }
    }

    fun dismissErrorMessage() {
        snackbar?.dismiss()
        // Also clears the inline error that showError sets, so one call resets both kinds of
        // feedback.
        testIDTextInputLayout?.error = null
        snackbar = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // The host has to implement the interface, because taps are only ever reported through
            // listener.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onStop() {
        // Clearing the text fires onTextChanged, which disables Next again before the fragment is
        // shown next time.
        testIdTextInputEditText?.setText("")
        hideProgressBar(false)
        dismissErrorMessage()
        super.onStop()
    }

    fun showError(error: String) {
        // Puts the message inline on the input layout rather than in a snackbar. It stays until
        // dismissErrorMessage runs, which happens on any edit.
        testIDTextInputLayout?.error = error
    }

    companion object {

        @JvmStatic
        fun newInstance() =
                TestIDFragment().apply {
                    // An empty bundle is attached, so arguments is non-null in onCreate.
                    arguments = Bundle()
                }
    }
}
