/*
 * Shows the app's version name and build code, and lets the user edit the base URL that APIManager
 * uses. onCreateView finds the views, fills the URL field from APIManager.baseURL() and attaches
 * listeners. The save button stays disabled until the field's text changes. Saving asks for
 * confirmation, then stores the text as a custom base URL, logs the teacher out and finishes the
 * host activity. Cancelling puts the stored URL back and disables save again.
 */
package com.zalratia.teacher.app_info

import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.zalratia.teacher.R
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.utilities.disableButton
import com.zalratia.teacher.utilities.enableButton

/**
 * A simple [Fragment] subclass.
 * Use the [AppInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class AppInfoFragment : Fragment() {

    /**
     * These view references are nullable because they are only assigned in onCreateView, so the
     * click listeners reach them through safe calls.
     */
    private var buildTextView: TextView? = null
    private var versionTextView: TextView? = null
    private var baseURLTextInputLayout: TextInputLayout? = null
    private var saveButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_app_info, container, false)

        buildTextView = view.findViewById(R.id.app_info_build_text_view)
        versionTextView = view.findViewById(R.id.app_info_version_text_view)
        baseURLTextInputLayout = view.findViewById(R.id.app_info_url_text_input_layout)
        saveButton = view.findViewById(R.id.app_info_save_button)
        val cancelButton = view.findViewById<Button>(R.id.app_info_cancel_button)

        // setText fires the TextWatcher added below, which enables save, so the button has to be
        // disabled after the text is reset, not before.
        cancelButton.setOnClickListener {
            baseURLTextInputLayout?.editText?.setText(APIManager.baseURL())
            saveButton?.let { disableButton(it) }
        }

        saveButton?.setOnClickListener {
            // Alert user
            val builder = AlertDialog.Builder(requireActivity())
            with (builder)
            {
                setIcon(android.R.drawable.ic_dialog_info)
                setMessage("Are you sure you want to change the base url? This will log you out of your current session.")
                // The steps run in order: the new URL is stored first, then the session is ended,
                // then the activity closes, so the next launch uses the new URL.
                setPositiveButton("Ok") { _, _ ->
                    APIManager.setCustomBaseURL(baseURLTextInputLayout?.editText?.text.toString())
                    TeacherManager.logout()
                    activity?.finish()
                }
                setNegativeButton("Cancel") { _, _ ->

                }
                create().show()
            }
        }

        // getPackageInfo throws NameNotFoundException if the package is unknown; the catch below
        // only logs it, and both text views keep their layout text.
        try {
            var packageInfo: PackageInfo?= null
            with (activity) {
                val packageName = this?.packageName
                if (packageName != null) {
                    packageInfo = activity?.getPackageManager()?.getPackageInfo(packageName, 0)
                }
            }

            // A missing PackageInfo and a null versionName both show "Unknown Version Number".
            val versionNumber = if (packageInfo != null) {
                packageInfo?.versionName ?: "Unknown Version Number"
            }
            else {
                "Unknown Version Number"
            }

            versionTextView?.text = "Version: " + versionNumber

            // PackageInfoCompat returns the long version code on any API level; with no
            // PackageInfo the label reads "Build: 0".
            val buildNumber = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L
            buildTextView?.text = "Build: " + buildNumber

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The field is filled before the watcher is attached, so this first fill does not enable
        // save.
        baseURLTextInputLayout?.editText?.setText(APIManager.baseURL())
        baseURLTextInputLayout?.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                saveButton?.let { enableButton(it) }
            }

        })
        // Save starts disabled; only a user edit or a cancel-then-edit turns it on.
        saveButton?.let { disableButton(it) }

        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AppInfoFragment.
         */
        @JvmStatic
        fun newInstance() =
            AppInfoFragment().apply {
                // The bundle is empty, so onCreate's arguments block has nothing to read.
                arguments = Bundle().apply {
                }
            }
    }
}
