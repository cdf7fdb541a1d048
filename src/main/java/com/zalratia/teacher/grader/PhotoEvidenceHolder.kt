/*
 * Shows one photo evidence row in a RecyclerView with an image preview and turns taps into
 * OnEvidenceInteraction calls: remove, replace, or edit for any other tap on the row. The init
 * block finds the views, loads the placeholder drawable once per holder and registers the click
 * listener. bindEvidence stores the evidence and listener that onClick reads, and picks the image
 * source. Taps before the first bind, or with no listener, do nothing.
 */
package com.zalratia.teacher.grader

import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Evidence
import com.squareup.picasso.Picasso

class PhotoEvidenceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    private lateinit var titleTextView: TextView
    private lateinit var filenameTextView: TextView
    private lateinit var removeButton: Button
    private lateinit var replaceButton: Button
    /**
     * Nullable by ContextCompat's signature. When it is null and no bitmap or bitmap path is set,
     * bindEvidence leaves the image and any remote load untouched.
     */
    private val ivPlaceholder: Drawable?
    private lateinit var imageView: ImageView

    private var evidence: Evidence? = null
    private var listener: OnEvidenceInteraction? = null

    init {
        titleTextView = view.findViewById<TextView>(R.id.evidence_title_text_view)
        filenameTextView = view.findViewById<TextView>(R.id.evidence_filename_text_view)

        removeButton = view.findViewById<Button>(R.id.evidence_remove_button)
        replaceButton = view.findViewById<Button>(R.id.evidence_replace_button)
        imageView = view.findViewById<ImageView>(R.id.evidence_image_view)

        ivPlaceholder = ContextCompat.getDrawable(App.applicationContext(), R.drawable.ic_placeholder)

        removeButton.setOnClickListener(this)
        replaceButton.setOnClickListener(this)
        v.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        evidence?.let {
            if (v == removeButton)
                listener?.onEvidenceRemoveClicked(it)
            else if (v == replaceButton)
                listener?.onEvidenceReplaceClicked(it)
            else
                listener?.onEvidenceEditClicked(it)
        }
    }

    fun bindEvidence(evidence: Evidence, listener: OnEvidenceInteraction?) {
        this.evidence = evidence
        this.listener = listener

        // Only evidence type 1 updates the views. For any other type the holder still stores the
        // evidence and listener, but the text and image keep whatever an earlier binding set.
        if (evidence.evidenceType == 1) {
            titleTextView.text = App.applicationContext().getString(R.string.photo)
            filenameTextView.text = evidence.size

            // Image source priority: in-memory bitmap, then a local file path, then the remote
            // thumbnail over a placeholder. A remote load of a previous binding is cancelled first.
            Picasso.get().cancelRequest(imageView)
            if(evidence.tempBitmap != null)
                imageView.setImageBitmap(evidence.tempBitmap)
            else if(evidence.tempBitmapPath != null) {
                // decodeFile runs here on the binding thread and returns null for a file it cannot
                // decode, which clears the image.
                val bm = BitmapFactory.decodeFile(evidence.tempBitmapPath)
                imageView.setImageBitmap(bm)
            } else if(ivPlaceholder != null) {
                imageView.setImageDrawable(ivPlaceholder)
                // An empty thumbnail URL leaves just the placeholder; otherwise Picasso shows the
                // placeholder until the download is set into imageView.
                if(evidence.thumbnailUrl.length > 0) {
                    Picasso.get()
                            .load(evidence.thumbnailUrl)
                            .placeholder(ivPlaceholder)
                            .into(imageView)
                }
            }
        }
    }
}
