package com.zalratia.teacher.grader

import com.zalratia.teacher.models.Evidence

interface OnEvidenceInteraction {
    /**
     * Each callback receives the evidence bound to the clicked row.
     */
    fun onEvidenceRemoveClicked(evidence: Evidence) //Perform on remove clicked requested action
    fun onEvidenceEditClicked(evidence: Evidence) //Perform on edit clicked requested action
    fun onEvidenceReplaceClicked(evidence: Evidence) //Perform on replace clicked requested action
    
}
