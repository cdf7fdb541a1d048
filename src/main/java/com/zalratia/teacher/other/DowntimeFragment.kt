/*
 * Shows the downtime message with an estimated time, which comes either from the arguments set by
 * newInstance or from setEstimatedDowntimeString. Taps on the logo are counted. From the tenth tap
 * on, each tap calls the host activity to open app info, and that host must implement
 * OnFragmentInteractionListener.
 */
package com.zalratia.teacher.other

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalratia.teacher.R

internal const val ARG_EXPECTED_TIME = "expected_time"

class DowntimeFragment : Fragment() {
    private var expectedTime: String = ""
    private var listener: OnFragmentInteractionListener? = null
    private var estimatedTimeTextView: TextView? = null

    // Tapping the logo ten times opens the app info screen
    private var tapCount: Int = 0
        set(value) {
            field = value
            // A count above 9 means the tenth tap and every later tap each fire the callback,
            // because nothing resets the count.
            if (value > 9) {
                listener?.onAppInfoEnabled()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key leaves the time as an empty string.
            expectedTime = it.getString(ARG_EXPECTED_TIME) ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_downtime, container, false)
        estimatedTimeTextView = view.findViewById(R.id.downtime_estimated_time_label)
        estimatedTimeTextView?.text = expectedTime
        view.findViewById<ImageView>(R.id.downtime_logo_image_view).setOnClickListener {
            tapCount ++
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener can only be the host activity, so attaching to any other host throws at
        // once.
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

    interface OnFragmentInteractionListener {
        fun onAppInfoEnabled()
    }

    companion object {
        @JvmStatic
        fun newInstance(expectedTime: String) =
                DowntimeFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_EXPECTED_TIME, expectedTime)
                    }
                }
    }

    /**
     * The value is kept in expectedTime so that a view created later still shows it. Before
     * onCreateView the text view is null, so only the field changes.
     */
    fun setEstimatedDowntimeString(estimatedDowntime: String) {
        expectedTime = estimatedDowntime
        estimatedTimeTextView?.text = estimatedDowntime
    }
}
