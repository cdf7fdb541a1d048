/*
 * Item kinds; getAssessmentType maps DoubleBubble and Other to AssessmentType.Unknown.
 */
package com.zalratia.teacher.models

enum class AssessmentItemType {
    MultipleChoice,
    TrueFalse,
    BubbleSheetRubric,
    Rubric,
    Learnosity,
    TEIQTI,
    OpenAnswer,
    DoubleBubble,
    Other
}
