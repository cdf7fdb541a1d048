/*
 * Maps numeric item-type codes to named kinds. The codes fall in two ranges: 101 to 108 and 201 to
 * 235, with 234 unassigned. Code 999 is Unknown. Each lookup scans all constants in declaration
 * order.
 */
package com.zalratia.teacher.models

enum class TEIType(val typeNumber: Int) {
    MultipleChoiceSingleResponse(101),
    MultipleChoiceMultipleResponse(102),
    InlineChoice(103),
    TextEntry(104),
    ExtededText(105),
    Order(106),
    GapMatch(107),
    TrueFalseQTI(108),
    MatchList(201),
    Audio(202),
    ChemistryFormula(203),
    ChoiceMatrix(204),
    Classification(205),
    ClozeAssociation(206),
    ClozeDropdown(207),
    ClozeMathFormula(208),
    ClozeInlineText(209),
    ClozeText(210),
    Custom(211),
    MathFormula(212),
    FormulaEssay(213),
    GraphPlotting(214),
    ImageHighlight(215),
    ImageAssociation(216),
    ImageClozeMathFormula(217),
    ImageDropdown(218),
    AddTextToImage(219),
    ImageUpload(220),
    EssayLongText(221),
    MultipleChoiceQuestion(222),
    NumberLineAssociation(223),
    NumberLinePlot(224),
    OrderList(225),
    EssayPlainText(226),
    Rating(227),
    ShortText(228),
    SimpleChart(229),
    SimpleShading(230),
    SortList(231),
    Highlight(232),
    EssayRichText(233),
    LabelImageWithDragAndDrop(235),
    Unknown(999);

    companion object {
        /**
         * first throws NoSuchElementException when nothing matches, so an unlisted code such as
         * 234 fails here instead of returning Unknown.
         */
        fun fromInt(typeNumber: Int) = values().first { it.typeNumber == typeNumber }
    }
}
