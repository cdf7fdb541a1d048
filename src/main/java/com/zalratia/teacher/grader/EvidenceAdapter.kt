/*
 * Supplies a RecyclerView with Evidence rows, choosing a note layout or a photo layout from each
 * item's evidenceType and passing the shared listener to every holder it binds. The list is
 * replaced whole through update.
 */
package com.zalratia.teacher.grader

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalratia.teacher.R
import com.zalratia.teacher.models.Evidence
import com.zalratia.teacher.utilities.inflate

class EvidenceAdapter(private var evidences: List<Evidence>, var listener: OnEvidenceInteraction?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View type 0 is a note row, anything else is a photo row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            return NoteEvidenceHolder(parent.inflate(R.layout.evidence_note_row, false))
        } else {
            return PhotoEvidenceHolder(parent.inflate(R.layout.evidence_photo_row, false))
        }
    }

    override fun getItemCount() = evidences.size

    /**
     * The item's evidenceType is used directly as the view type, so onBindViewHolder can pick the
     * holder class by checking the holder's itemViewType.
     */
    override fun getItemViewType(position: Int) = evidences[position].evidenceType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val evidence = evidences[position]
        if (holder.itemViewType == 0) {
            (holder as NoteEvidenceHolder).bindEvidence(evidence, listener)
        } else {
            (holder as PhotoEvidenceHolder).bindEvidence(evidence, listener)
        }
    }

    fun update(newEvidences: List<Evidence>) {
        evidences = newEvidences
        // notifyDataSetChanged redraws every row, since no per-item changes are tracked when the
        // list is replaced.
        notifyDataSetChanged()
    }
}
