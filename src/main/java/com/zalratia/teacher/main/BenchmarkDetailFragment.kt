/*
 * Shows a benchmark's title and a detail list built by BenchmarkDetailListAdapter from a benchmark
 * and classroom. These arrive either as Parcelable arguments set by newInstance or later through
 * bindBenchmarkInfo. The edit button takes the classroom's first assessment for the benchmark and
 * fetches it through APIClient by its default access hash. It then stores the result in
 * TeacherManager.cachedGradables and passes the benchmark and the fetched assessments to the
 * host's listener. The listener is set in onAttach only if the host implements the interface, and
 * is cleared in onDetach.
 */
package com.zalratia.teacher.main

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.R
import com.zalratia.teacher.models.Assessment
import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.singletons.APIClient
import com.zalratia.teacher.singletons.TeacherManager
import com.zalratia.teacher.singletons.TestIDCallback
import com.zalratia.teacher.utilities.LOG_TAG
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView

import okhttp3.Call

import java.io.IOException

/**
 * These keys are written by newInstance and read back in onCreate, so both places must use the
 * same names.
 */
private const val ARG_BENCHMARK = "benchmark"
private const val ARG_CLASSROOM = "classroom"


/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment may implement the
 * [BenchmarkDetailFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [BenchmarkDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class BenchmarkDetailFragment :  Fragment() {

    var benchmark: Benchmark? = null
    private var classroom: Classroom? = null
    var listener: OnFragmentInteractionListener? = null

    private var recyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    private var listAdapter: BenchmarkDetailListAdapter? = null
    private var titleTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The casts assume both keys are present and hold a Benchmark and a Classroom.
            benchmark = it.getParcelable<Parcelable>(ARG_BENCHMARK) as Benchmark
            classroom = it.getParcelable<Parcelable>(ARG_CLASSROOM) as Classroom
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_benchmark_detail, container, false)
        recyclerView = view.findViewById(R.id.benchmark_detail_recycler_view)
        titleTextView = view.findViewById<TextView>(R.id.benchmark_detail_title_text_view)
        view.findViewById<Button>(R.id.benchmark_detail_edit_button).setOnClickListener {
            // The busy view is hidden again on failure or when there is no assessment; the success
            // path does not hide it here.
            activity?.let { it.showBusyView() }
            // If there is no assessment, no request is made and the busy view is hidden again.
            val assessment = classroom?.getAssessmentsForBenchmark(benchmark)?.firstOrNull()
            if (assessment == null) activity?.hideBusyView()
            assessment?.let {
                APIClient.getAssessmentFromAccessHash(it.defaultAccessHash, object: TestIDCallback{
                    // On failure nothing is cached and the listener is not called; the user sees a
                    // toast and can tap again.
                    override fun onFailure(e: IOException, call: Call) {
                        Log.d(this.LOG_TAG, "Error getting gradable")
                        Toast.makeText(activity, "There was an error getting the benchmark. Please Try again. ", Toast.LENGTH_LONG).show()
                        activity?.let { it.hideBusyView() }
                    }

                    override fun onSuccess(gradable: Gradable, jsonString: String, call: Call) {
                        // The cached map is keyed by access hash, so a later fetch replaces an
                        // earlier entry.
                        with(TeacherManager.cachedGradables){
                            this[gradable.accessHash] = gradable
                        }
                        // This assumes benchmark is still set when the request completes.
                        listener?.onBenchmarkSelected(benchmark!!, gradable.assessments.toList())
                    }
                })
            }
        }
        // The layout manager is attached only when the fragment has an activity at this point.
        activity?.let {
            linearLayoutManager = LinearLayoutManager(it)
            recyclerView?.layoutManager = linearLayoutManager
        }

        if (benchmark != null && classroom != null) {
            listAdapter = BenchmarkDetailListAdapter(benchmark!!, classroom!!)
        }
        // updateUI attaches an adapter and sets the title, which is empty when no benchmark is
        // set.
        updateUI()
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * A new adapter is built on every call, so the list always reflects the current benchmark and
     * classroom. If either is null, the previous adapter stays in place.
     */
    private fun updateUI(){
        if (benchmark != null && classroom != null) {
            listAdapter = BenchmarkDetailListAdapter(benchmark!!, classroom!!)
            recyclerView?.adapter = listAdapter
        }
        titleTextView?.text = benchmark?.title ?: ""
    }

    /**
     * The fields change at once, but the refresh runs on the UI thread only when an activity is
     * present; otherwise the next onCreateView shows the new values.
     */
    fun bindBenchmarkInfo(benchmark: Benchmark, classroom: Classroom){
        this.benchmark = benchmark
        this.classroom = classroom
        activity?.runOnUiThread{
            updateUI()
        }
    }

    /**
     * The host activity implements this to receive the edit result.
     */
    interface OnFragmentInteractionListener {
        fun onBenchmarkSelected(benchmark: Benchmark, assessments: List<Assessment>)
    }

    companion object {

        @JvmStatic
        fun newInstance(classroom: Classroom, benchmark: Benchmark) =
                BenchmarkDetailFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_CLASSROOM, classroom)
                        putParcelable(ARG_BENCHMARK, benchmark)
                    }
                }
    }
}
