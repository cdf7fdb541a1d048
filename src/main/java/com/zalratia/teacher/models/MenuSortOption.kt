/*
 * Bare sort choices with no fields, so any use of ordinal depends on declaration order.
 */
package com.zalratia.teacher.models

enum class MenuSortOption {
    StudentName,
    MasteryToRemediation,
    RemediationToMastery,
    MyTrackers,
    CollaboratingOn,
    AssessmentName,
    Tracker,
    Standard,
    Assessed,
    Unassessed,
    TrackerView,
    AtoZ,
    ZtoA,
    IDAsending,
    IDDescending,
    NumericOrder,
    NeedsGrading,
}
