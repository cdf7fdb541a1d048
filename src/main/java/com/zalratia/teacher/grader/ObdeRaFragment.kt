/*
 * Embeds an MCObdeRaWebView and its camera view in this fragment's layout, asks for camera
 * permission, and passes scan callbacks to an OnObdeRaFragmentInteractionListener. onCreateView
 * builds the first web view. resetCameraView and setCameraEnabled tear the web view down or build
 * a new one in the same root layout. mWebView points to the most recently built web view, even
 * after it has been torn down. Methods that may be called from other threads post their view work
 * through runOnUiThread.
 */
package com.zalratia.teacher.grader

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.zalratia.teacher.R
import com.zalratia.teacher.models.FailedObdeRaScanResult
import com.zalratia.teacher.models.Gradable
import com.zalratia.teacher.models.ObdeRaResult
import com.zalratia.teacher.utilities.LOG_TAG

import java.util.ArrayList

import kotlin.jvm.JvmStatic

/**
 * Request code passed to requestPermissions; the activity's permission result callback receives it
 * to tell this request apart.
 */
private const val REQUEST_CAMERA = 100

/**
 * Hosts the ObdeRa web view and its camera view, and forwards scan results to the listener.
 * isCameraBusy gates results so only one reaches the listener until the camera is reset or marked
 * not busy.
 */
class ObdeRaFragment : Fragment(), MCObdeRaWebView.OnObdeRaResultListener {

    private var rootView: FrameLayout? = null
    /**
     * Set by the first scan callback that gets through, and cleared by resetCameraView, updateMode
     * or setCameraIsBusy(false); outside code can only read it.
     */
    var isCameraBusy: Boolean = false
        private set
    private var mWebView: MCObdeRaWebView? = null
    private var webview: WebView? = null
    private var listener: OnObdeRaFragmentInteractionListener? = null
    private var gradable: Gradable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }        
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView must be set before setupObderaView and resetCameraView, which use it with a
        // non-null assertion.
        rootView = inflater.inflate(R.layout.fragment_grade_cam, container, false) as FrameLayout
        setupObderaView(rootView!!)
        requestCameraPermission()

        return rootView
    }

    /**
     * Removes the old web view and camera view from their parent, adds freshly built ones to
     * rootView, and clears the busy flag so the next result reaches the listener. Must only run
     * after onCreateView, since rootView is asserted non-null.
     */
    fun resetCameraView() {
        tearDownObderaView()
        setupObderaView(rootView!!)
        isCameraBusy = false
    }

    private fun setupObderaView(view: FrameLayout) {
        val obderaView = MCObdeRaWebView(requireActivity(), "file:///android_asset/obdera.html")
        obderaView.settings.allowContentAccess = true
        obderaView.settings.javaScriptEnabled = true

        // The web view comes attached to a parent; move it and its camera view into this layout
        val parent = obderaView.parent as ViewGroup
        parent.removeView(obderaView)
        parent.removeView(obderaView.getmCameraView())

        // The cast expects the web view's layout params to already be FrameLayout params; the top
        // margin of 80 pixels shifts the web view down inside the root layout.
        val layoutParams = obderaView.layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = 80
        obderaView.layoutParams = layoutParams

        // The camera view is added first and the web view second, so the web view is drawn on top;
        // bringToFront keeps it there.
        view.addView(obderaView.getmCameraView())
        view.addView(obderaView)


        obderaView.bringToFront()
        obderaView.setOnResultListener(this)
        // A gradable bound before this web view existed sets its question count too.
        gradable?.let { obderaView.setNumberOfQuestions(it.numberOfQuestions) }

        mWebView = obderaView
    }

    private fun tearDownObderaView() {
        // Removes the current web view and its camera view from whatever parent holds them.
        // Nothing happens when no web view has been built or it is already detached, and mWebView
        // itself is kept.
        val parent = mWebView?.parent?.run { this as ViewGroup }
        parent?.removeView(mWebView)
        parent?.removeView(mWebView?.getmCameraView())
    }

    /**
     * Shows an explanation dialog first when the platform says a rationale is due and requests the
     * permission from its OK button; otherwise it requests at once. Does nothing without an
     * activity. Because the activity is passed to ActivityCompat.requestPermissions, the result
     * goes to the activity, not to this fragment.
     */
    private fun requestCameraPermission() {
        Log.i(LOG_TAG, "CAMERA permission has NOT been granted. Requesting permission.")
        activity?.run {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Log.i(this@ObdeRaFragment.LOG_TAG, "ZalraTia Teacher needs access to the camera to use the ObdeRa functionality.")
                AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("ZalraTia Teacher needs access to the camera to use the ObdeRa functionality.")
                        .setPositiveButton("Ok") { _, _ ->
                            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                        }
                        .create().show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        }
    }

    fun setOnObdeRaFragmentInteractionListener(listener: OnObdeRaFragmentInteractionListener) {
        this.listener = listener
    }

    /**
     * setNumberOfQuestions runs on the UI thread because this may be called from another thread;
     * it is skipped when the fragment is not attached. Each web view set up later applies the
     * stored gradable itself.
     */
    fun bindGradable(gradable: Gradable) {
        this.gradable = gradable
        activity?.let {
            it.runOnUiThread {
                mWebView?.setNumberOfQuestions(gradable.numberOfQuestions)
            }
        }
    }

    /**
     * Refreshes the web view's mode, turns its camera on and clears the busy flag so the next scan
     * result is forwarded. While the fragment is detached none of this runs, so isCameraBusy stays
     * as it was.
     */
    fun updateMode() {
        activity?.let {
            it.runOnUiThread {
                mWebView?.updateMode()
                mWebView?.setCameraEnabled(true)
                isCameraBusy = false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * With the listener dropped, callbacks arriving after detach are not forwarded, though they
     * still set isCameraBusy.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The three result callbacks share one gate: the first to arrive while not busy is forwarded
     * and sets the busy flag, and later ones are dropped until the flag is cleared. Here a null
     * result is not forwarded but still marks the camera busy.
     */
    override fun onValidateResult(result: ObdeRaResult?, itemsToValidate: ArrayList<Int>) {
        if(!isCameraBusy) {
            result?.let {
                listener?.onObdeRaValidateResult(it, itemsToValidate)
            }
            isCameraBusy = true
        }
    }

    /**
     * Unlike the validate callbacks, this one forwards a null result as is.
     */
    override fun onScanComplete(result: ObdeRaResult?) {
        if(!isCameraBusy) {
            listener?.onObdeRaSuccess(result)
            isCameraBusy = true
        }
    }
    
    /**
     * A null result or null item list is neither forwarded nor marks the camera busy, so the gate
     * stays open for the next callback.
     */
    override fun onValidateFailedResult(result: FailedObdeRaScanResult?, itemsToValidate: ArrayList<Int>?) {
        if(!isCameraBusy && result != null && itemsToValidate != null) {
            listener?.onObdeRaValidateFailedResult(result, itemsToValidate)
            isCameraBusy = true
        }
    }

    /**
     * Enabling builds a new web view in rootView, or does nothing before onCreateView has set it.
     * Disabling fades the web view and camera view to transparent over 200 ms and removes both
     * from their parent when the web view's fade ends. Neither branch touches isCameraBusy.
     */
    fun setCameraEnabled(enabled: Boolean) {
        activity?.let {
            it.runOnUiThread {
                if (enabled)
                    rootView?.let { setupObderaView(it) }
                else {
                    mWebView?.animate()?.setDuration(200)?.alpha(0f)?.withEndAction{tearDownObderaView()}?.start()
                    mWebView?.getmCameraView()?.animate()?.setDuration(200)?.alpha(0f)?.start()
                }
            }
        }
    }
    /**
     * Sets the flag directly. Clearing it also runs updateMode, which clears the flag again on the
     * UI thread and re-enables the camera, and then stops and restarts the camera view so scanning
     * begins again.
     */
    fun setCameraIsBusy(isBusy: Boolean) {
        isCameraBusy = isBusy
        if (!isBusy) {
            updateMode()
            mWebView?.getmCameraView()?.stopScanning()
            mWebView?.getmCameraView()?.startScanning()
            Log.d(LOG_TAG, "Camera is ready: " + mWebView?.getmCameraView()?.isScanReady)
        }
    }


    /**
     * Implemented by the host to receive scan results; because of the busy gate, at most one of
     * these calls is made per busy cycle.
     */
    interface OnObdeRaFragmentInteractionListener {
        fun onObdeRaSuccess(result: ObdeRaResult?)
        fun onObdeRaValidateResult(result: ObdeRaResult, itemsToValidate: ArrayList<Int>)
        fun onObdeRaValidateFailedResult(failedResult: FailedObdeRaScanResult, itemsToValidate: ArrayList<Int>)
    }

    /**
     * newInstance attaches an empty arguments bundle, and onCreate reads nothing from it.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
                ObdeRaFragment().apply {
                    arguments = Bundle().apply {

                    }
                }

    }
}
