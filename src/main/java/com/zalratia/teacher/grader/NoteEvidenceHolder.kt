/*
 * Shows one note-type evidence row in a RecyclerView and turns taps on it into
 * OnEvidenceInteraction calls. The init block finds the views and registers this holder as the
 * click listener for both buttons and the row itself. bindEvidence then stores the evidence and
 * listener that onClick reads, so taps before the first bind do nothing.
 */
package com.zalratia.teacher.grader

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalratia.teacher.App
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Evidence

class NoteEvidenceHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

    private var view: View = v
    private lateinit var titleTextView: TextView
    private lateinit var filenameTextView: TextView
    private lateinit var removeButton: Button
    private lateinit var editButton: Button

    private var evidence: Evidence? = null
    private var listener: OnEvidenceInteraction? = null

    init {
        titleTextView = view.findViewById<TextView>(R.id.evidence_title_text_view)
        filenameTextView = view.findViewById<TextView>(R.id.evidence_filename_text_view)

        removeButton = view.findViewById<Button>(R.id.evidence_remove_button)
        editButton = view.findViewById<Button>(R.id.evidence_edit_button)
        removeButton.setOnClickListener(this)
        editButton.setOnClickListener(this)
        v.setOnClickListener(this)

    }

    /**
     * The remove button reports a removal, while the edit button and any other tap on the row both
     * report an edit. Nothing is sent while no evidence is bound or the listener is null.
     */
    override fun onClick(v: View) {
        evidence?.let {
            if (v == removeButton)
                listener?.onEvidenceRemoveClicked(it)
            else if (v == editButton)
                listener?.onEvidenceEditClicked(it)
            else
                listener?.onEvidenceEditClicked(it)
        }
    }

    /**
     * Holders are reused, so each bind replaces the stored evidence and listener. The title is
     * always the notes string, and the second line shows the note text itself.
     */
    fun bindEvidence(evidence: Evidence, listener: OnEvidenceInteraction?) {
        this.evidence = evidence
        this.listener = listener

        titleTextView.text = App.applicationContext().getString(R.string.notes)
        filenameTextView.text = evidence.note
    }
}
