package com.zalratia.teacher.models

/**
 * Grading state of one item, or of a student over all items of a gradable.
 */
enum class GradingState {
    /**
     * Constants keep this declaration order, which fixes their ordinals and the order of values().
     */
    NotScored,
    Scored,
    NeedsGrading
}
