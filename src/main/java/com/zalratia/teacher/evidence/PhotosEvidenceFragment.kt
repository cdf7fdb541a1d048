/*
 * Shows the photo attached to an Evidence and records which new image file, if any, should be
 * saved for it. The Evidence arrives in the fragment arguments (or later through bindEvidence),
 * and updateUI shows either that photo or a no-photo card. Picking a photo stores the chosen file
 * in currentFile and marks the fragment dirty. Camera and gallery results reach the fragment
 * through onActivityResult. getPhotoFilePath then tells the caller which path to save.
 */
package com.zalratia.teacher.evidence

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.github.chrisbanes.photoview.PhotoView
import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.helpers.EvidenceHelper
import com.zalratia.teacher.helpers.GALLERY_REQUEST
import com.zalratia.teacher.helpers.REQUEST_IMAGE_CAPTURE
import com.zalratia.teacher.models.Evidence
import com.squareup.picasso.Picasso

import java.io.File

/**
 * Bundle key shared by newInstance, which writes the Evidence, and onCreate, which reads it back.
 */
private const val ARG_EVIDENCE = "evidence"

class PhotosEvidenceFragment : Fragment() {
    private var evidence: Evidence? = null
    private var photoView: PhotoView? = null
    private var noPhotoCard: FrameLayout? = null
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Set by the add-photo callback and by gallery results, and read by getPhotoFilePath.
     */
    var currentFile: File? = null
    /**
     * Only the add-photo callback sets this, so until then getPhotoFilePath returns null whatever
     * currentFile holds.
     */
    var dirty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast fails if the stored Parcelable is not an Evidence.
            evidence = it.getParcelable<Parcelable>(ARG_EVIDENCE) as Evidence
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_photos_evidence, container, false)

        photoView = view.findViewById(R.id.evidence_image_view)
        noPhotoCard = view.findViewById(R.id.evidence_no_photo_card)
        val addPhoto: Button = view.findViewById(R.id.evidence_add_photo_button)
        addPhoto.setOnClickListener {
            // The helper is started with the hosting activity, so camera and gallery results come
            // back through onActivityResult.
            EvidenceHelper.addPhotoSelected(requireActivity(), null, object : EvidenceHelper.AddPhotoCompletion {
                override fun onPhotoSelected(file: File) {
                    currentFile = file
                    dirty = true
                }
            })
        }

        updateUI()
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Callable before the view exists; the UI is refreshed only once onCreateView has set
     * photoView, and updateUI runs there anyway.
     */
    fun bindEvidence(evidence: Evidence) {
        this.evidence = evidence
        if (photoView != null) {
            updateUI()
        }
    }

    // Update UI elements with bindings set in code
    private fun updateUI() {
        // Image source order: an in-memory bitmap, then a file decoded from tempBitmapPath, then
        // the remote thumbnail.
        if (evidence != null) {
            noPhotoCard?.visibility = View.GONE
            photoView?.visibility = View.VISIBLE
            var retry = false

            val bitmap = evidence?.tempBitmap
            val placeholder = ContextCompat.getDrawable(App.applicationContext(), R.drawable.ic_placeholder)
            if (bitmap != null && placeholder != null) {
                photoView?.setImageBitmap(bitmap)
            } else if (bitmap != null || evidence?.tempBitmapPath == null) {
                retry = true
            } else {
                val decodedByte = BitmapFactory.decodeFile(evidence?.tempBitmapPath)
                photoView?.setImageBitmap(decodedByte)
                // Returning here keeps Picasso from replacing the decoded file image.
                return
            }

            // Needs a non-empty URL, the retry flag and the placeholder, because Picasso shows the
            // placeholder while it loads.
            if (evidence?.thumbnailUrl?.isNotEmpty() == true && retry && placeholder != null) {
                Picasso.get().load(evidence?.thumbnailUrl)
                    .placeholder(placeholder)
                    .into(photoView)
            }
        } else {
            noPhotoCard?.visibility = View.VISIBLE
            photoView?.visibility = View.GONE
        }
    }

    private fun handleUploadError(){}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            val file = currentFile
            if (file != null) {
                // A camera result replaces the bound Evidence with a new one holding the decoded
                // capture in memory.
                evidence = Evidence.CREATOR.newInstance(1, null, null)
                evidence?.tempBitmap = BitmapFactory.decodeFile(file.path)
                currentFile = file
            } else {
                handleUploadError()
            }
        }

        if (requestCode == GALLERY_REQUEST && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            // A successful gallery result must carry a data URI, and the helper turns it into a
            // file path.
            val contentPath = EvidenceHelper.getRealPathFromURI(requireActivity(), uri!!)
            currentFile = File(contentPath)
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Returns null when nothing was picked; otherwise the picked file's path, or the evidence's
     * stored path if no file is set.
     */
    fun getPhotoFilePath(): String? {
        if (!dirty) {
            return null
        }

        // The newly picked file takes precedence over a stored bitmap path.
        return if (currentFile != null) {
            currentFile?.path
        } else {
            evidence?.tempBitmapPath
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(evidence: Evidence) =
            PhotosEvidenceFragment().apply {
                // Sent as arguments so that onCreate can restore the Evidence.
                arguments = Bundle().apply {
                    putParcelable(ARG_EVIDENCE, evidence)
                }
            }
    }
}
