package com.zalratia.teacher.helpers

import com.zalratia.teacher.models.Classroom
import com.zalratia.teacher.models.ScaleLevel
import com.zalratia.teacher.models.Score
import kotlin.math.roundToInt

class ScoreToMasteryPercentages {
    companion object {

        /**
         * Returns a percentage per scale level id plus a "total_assessed" key. The Any key type is
         * needed because of the mixed Long and String keys.
         */
        fun getMasteryPercentagesFromScores(classroom: Classroom, scores: List<Score>, scaleLevels: List<ScaleLevel>, useTotalPossible: Boolean): Map<Any, Int> {

            var masteryTotals = mutableMapOf<Long, Int>()

            // Initialize the mapping object with the scale levels
            for (level in scaleLevels) {
                masteryTotals[level.id] = 0
            }

            // Run through all the scores
            for (score in scores) {
                // If the score has a calculated mastery level, use that, otherwise use the scale level
                if (score.calculatedScaleLevelId != null) {
                    // Increase the count of scores at that level
                    val levelId = score.calculatedScaleLevelId ?: continue
                    // A score whose level is not among scaleLevels is skipped, not counted.
                    masteryTotals[levelId] = (masteryTotals[levelId] ?: continue) + 1
                }
                else {
                    val levelId = score.scaleLevelId ?: continue
                    masteryTotals[levelId] = (masteryTotals[levelId] ?: continue) + 1
                }
            }

            var masteredPercentages = getPercentagesFromTotals(masteryTotals).toMutableMap()

            // Subtract the scores by the number of standards in the classroom to find the not-assessed section
            // If we're dealing with standards mastery, use total number of objectives in the classroom
            // If we're dealing strictly with scale levels, use the total possible -- which is the total number of objectives * number of scale levels
            val totalPossible = if (useTotalPossible) classroom.totalPossible else classroom.totalNumberOfObjectives
            val masteryTotalValues = masteryTotals.map { it.value }
            val totalAssessed = masteryTotalValues.sum()

            // When there are no scores, the level percentages are all 0 from
            // getPercentagesFromTotals and the total assessed is 0.
            if (totalAssessed == 0) masteredPercentages["total_assessed"] = 0
            else {
                val possible = totalPossible.toInt()
                // Key 0 stands for the not-assessed slot. Example: with 20 possible and 5 assessed
                // it holds 15, giving 75%, so total_assessed = 25. If assessed exceeds possible,
                // the slot is 0 rather than negative.
                masteryTotals[0] = if (possible == 0 && totalAssessed == 0) 100 else maxOf(0, possible - totalAssessed)
                val unmasteredPercentages = getPercentagesFromTotals(masteryTotals)

                val totalAssessedPct = 100 - unmasteredPercentages[0L]!!

                // Forces a minimum of 1% when scores exist but rounding gave 0%, so some
                // assessment stays visible.
                masteredPercentages["total_assessed"] = if (totalAssessedPct == 0 && scores.count() > 0) 1 else totalAssessedPct
            }

            return masteredPercentages.toMap()
        }

        /**
         * Rounds each share to an integer percent, then pushes the rounding error onto a single
         * entry so the sum is 100. With an all-zero input, every entry is 0 and no correction
         * applies.
         */
        fun getPercentagesFromTotals(masteryTotals: Map<Long, Int>): Map<Any, Int> {
            var masteredPercentages: MutableMap<Any, Int> = mutableMapOf()
            val masteryTotalValues = masteryTotals.map { it.value }
            val totalAssessed = masteryTotalValues.sum()

            for (total in masteryTotals) {
                // Example: totals 1, 1, 1 give 33 each, summing to 99, so the correction below
                // adds 1.
                val percentage: Int = if (totalAssessed != 0) (100 * (total.value.toFloat() / totalAssessed.toFloat())).roundToInt() else 0
                masteredPercentages[total.key] = percentage
            }

            // If the percentages don't add up to 100, pilfer a point from or tip a point extra to the top mastered/unmastered standard level
            val masteredPercentageValues = masteredPercentages.map { it.value }
            if (masteredPercentageValues.sum() != 100) {

                // Entries are ordered by key descending. Overshoot comes off the lowest-keyed
                // nonzero entry, and shortfall goes to the highest-keyed nonzero entry.
                val sortedPercentages = masteredPercentages.map { listOf(it.key, it.value) }.sortedByDescending { it[0] as Long }

                var difference = masteredPercentages.map { it.value }.sum() - 100
                if (masteredPercentages.map { it.value }.sum() > 100) {
                    // Run backwards through the list looking for the first instance of a value > 0
                    for (index in sortedPercentages.indices.reversed()) {
                        val objectTotal = sortedPercentages[index]

                        if (objectTotal[1] as Int == 0) continue
                        masteredPercentages[objectTotal.first() as Long] = masteredPercentages[objectTotal.first() as Long]!! - difference
                        break
                    }
                }
                else {
                    difference = Math.abs(difference)

                    // Run forwards through the list looking for the first instance of a value > 0
                    for (index in sortedPercentages.indices) {
                        val objectTotal = sortedPercentages[index]

                        if (objectTotal[1] as Int == 0) {
                            // If every entry is 0, no entry is adjusted.
                            if (index == sortedPercentages.count() - 1) break
                            else continue
                        }
                        masteredPercentages[objectTotal.first() as Long] = masteredPercentages[objectTotal.first() as Long]!! + difference
                        break
                    }
                }
            }

            return masteredPercentages
        }
    }
}
