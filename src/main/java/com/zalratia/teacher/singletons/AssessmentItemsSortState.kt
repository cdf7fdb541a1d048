/*
 * Lists the two sort states for assessment items, each carrying a readable stateName.
 */
package com.zalratia.teacher.singletons

enum class AssessmentItemsSortState(val stateName: String) {
    NumericOrder("Numeric Order"),
    NeedsGrading("Needs Grading")
}
