/*
 * Collects an email address and asks the server, through APIClient.resetPassword, to send a
 * password reset link. Typing enables the submit button once the text has at least three
 * characters. Pressing the button or the keyboard's done key then checks the address format before
 * calling submit. While the request runs, a progress bar shows and the form fades to half opacity.
 * The outcome appears as an indefinite Snackbar held in one shared field, which a new keystroke, a
 * pause or the next submit dismisses. The network callbacks post all view work back to the UI
 * thread.
 */
package com.zalratia.teacher.login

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
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.utilities.dismissKeyboard
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.enableButton
import com.zalratia.teacher.utilities.isEmailValid
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Use the [ForgotPasswordFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ForgotPasswordFragment : Fragment() {
    /**
     * Every view reference stays null until onCreateView looks it up, and each use goes through
     * ?., so calls made before then do nothing.
     */
    private var rootLayout: FrameLayout? = null
    private var progressBar: ProgressBar? = null
    private var forgotPasswordForm: LinearLayout? = null
    private var emailLayout: MCTextInputLayout? = null
    private var emailEditText: AutoCompleteTextView? = null
    private var submitButton: Button? = null
    /**
     * Holds the message currently on screen so that typing, pausing or a new submit can dismiss it
     * before another one replaces it.
     */
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false)
        rootLayout = rootView.findViewById(R.id.forgot_password_root)
        progressBar = rootView.findViewById(R.id.forgot_password_progress)
        forgotPasswordForm = rootView.findViewById(R.id.forgot_password_form)
        emailLayout = rootView.findViewById(R.id.forgot_password_email_layout)
        emailEditText = rootView.findViewById(R.id.forgot_password_email)
        setupEmailEditText()
        submitButton = rootView.findViewById(R.id.forgot_password_button)
        setupSubmitButton()
        // The button starts disabled; only the text watcher enables it, once three or more
        // characters are present.
        disableButton(submitButton)
        return rootView
    }

    private fun setupEmailEditText() {
        // IME_NULL covers the Enter key, IME_ACTION_DONE the keyboard's done action; returning
        // true consumes the event so nothing else handles it.
        emailEditText?.setOnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                attemptToSubmit()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        emailEditText?.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                snackbar?.dismiss()
                emailLayout?.error = null
                // For example, "ab" keeps the button disabled and "a@b" enables it; the real
                // format check happens only in attemptToSubmit.
                if(s != null && s.length >= 3){
                    enableButton(submitButton)
                } else{
                    disableButton(submitButton)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    private fun setupSubmitButton() {
        submitButton?.setOnClickListener {
            attemptToSubmit()
        }
    }

    private fun attemptToSubmit() {
        if(isEmailValid(emailEditText?.text.toString())) {
            submit()
        } else{
            // The error stays on the field until the next text change clears it in onTextChanged.
            emailLayout?.error = "Invalid Email Format"
            emailEditText?.requestFocus()
        }
    }


    override fun onPause() {
        super.onPause()
        // Dismissal is posted to the UI thread so a message left from a finished request does not
        // persist on screen after the fragment pauses.
        activity?.runOnUiThread {
            snackbar?.dismiss()
        }
    }

    /**
     * Public and callable without attemptToSubmit, so it checks for an empty address itself and
     * shows a message instead of sending a request.
     */
    fun submit() {
        activity?.apply { dismissKeyboard() }
        snackbar?.dismiss()
        showProgress()
        val email = emailEditText?.text.toString()
        if(email.isNotEmpty()){
            // OkHttp calls these callbacks off the UI thread, hence runOnUiThread; if the fragment
            // is no longer attached, activity is null and no UI update happens.
            APIClient.resetPassword(email, object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    activity?.runOnUiThread {
                        hideProgress()
                        rootLayout?.apply {
                            snackbar = Snackbar.make(this, "There was a problem trying to reset your password. Please check the email address and try again.", Snackbar.LENGTH_INDEFINITE)
                            snackbar?.show()
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The response is closed right away because only its arrival is used; neither
                    // the status nor the body is read.
                    response.close()
                    activity?.runOnUiThread {
                        hideProgress()
                        rootLayout?.apply {
                            snackbar = Snackbar.make(this, "Email Sent. Check your email for the link to reset your password.", Snackbar.LENGTH_INDEFINITE)
                            snackbar?.show()
                        }
                    }
                }

            })
        } else {
            // Reached when the text is empty: the progress shown a few lines above is hidden again
            // and no request is sent.
            hideProgress()
            rootLayout?.apply {
                snackbar = Snackbar.make(this, "Please enter a valid email address", Snackbar.LENGTH_INDEFINITE)
                snackbar?.show()
            }
        }
    }

    /**
     * Fades the form to 0.5 opacity over 300 ms; the end action sets the final value explicitly
     * after the animation.
     */
    private fun showProgress() {
        activity?.runOnUiThread {
            progressBar?.visibility = View.VISIBLE
            forgotPasswordForm?.animate()
                    ?.alpha(.5f)
                    ?.setDuration(300L)
                    ?.withEndAction { forgotPasswordForm?.alpha = .5f }
                    ?.start()
        }
    }

    private fun hideProgress() {
        activity?.runOnUiThread {
            // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
            // shift when progress toggles.
            progressBar?.visibility = View.INVISIBLE
            forgotPasswordForm?.animate()
                    ?.alpha(1f)
                    ?.setDuration(300L)
                    ?.withEndAction { forgotPasswordForm?.alpha = 1f }
                    ?.start()
        }
    }

    companion object {

        /**
         * Returns a fragment with an empty arguments bundle; onCreate reads nothing from it.
         */
        @JvmStatic
        fun newInstance() =
                ForgotPasswordFragment().apply {
                    arguments = Bundle().apply {

                    }
                }
    }
}
