/*
 * Inflates fragment_tei_grader and keeps a reference to the host activity as its listener between
 * attach and detach. The listener interface declares no methods, so the host only has to declare
 * that it implements it. newInstance attaches an empty arguments bundle.
 */
package com.zalratia.teacher.tei_grader

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.zalratia.teacher.R

private const val GRADABLE_ARG = "gradeable"
private const val STUDENT_ARG = "student"


class TEIGraderFragment : Fragment() {
    private var assessmentItemsButton: Button? = null
    private var listener: OnTEIGraderFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {


        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tei_grader, container, false)
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attach throws when the host activity does not implement the interface, so an attached
        // fragment always has a non-null listener.
        listener = if (context is OnTEIGraderFragmentInteractionListener) {
            context
        } else {
            throw RuntimeException("$context must implement OnTEIGraderFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnTEIGraderFragmentInteractionListener {

    }

    companion object {

        @JvmStatic
        fun newInstance(): TEIGraderFragment {
            return TEIGraderFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }
}
