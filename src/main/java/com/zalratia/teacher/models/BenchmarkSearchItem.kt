/*
 * Adapts a Benchmark to AssessmentSearchWrapper, deriving objectives and grading state from its
 * attached classroom. Grading state, date and access hash all come from the first assessment the
 * classroom links to the benchmark, so they are null, false or empty when no classroom is attached
 * or it links none.
 */
package com.zalratia.teacher.models

import java.util.Date

class BenchmarkSearchItem(val benchmark: Benchmark): AssessmentSearchWrapper() {

    // Row Title is the benchmark.title
    override fun rowTitle(): String {
        return if(benchmark.title != null) benchmark.title!! else "[No Title]"
    }

    // Tracker Title is the tracker.name
    override fun trackerTitle(): String {
        return if(benchmark.classroom?.name != null) benchmark.classroom!!.name!! else "[No Tracker Title]"
    }

    // Objective is the comma separated list of objective names (which we get from classroom.getObjectivesForBenchmark)
    override fun objectivesString(): String {
        // With no classroom attached the list is empty and the result is "".
        val objectives = benchmark.classroom?.getObjectivesForBenchmark(benchmark) ?: arrayListOf()
        var resultStr = ""
        for(objective in objectives) {
            resultStr += " ${objective.name},"
        }
        // Each name was appended as " name,"; dropping the final comma turns names A and B into "
        // A, B", which keeps its leading space.
        if(resultStr.isNotEmpty()) resultStr = resultStr.substring(0, resultStr.length - 1)
        return resultStr
    }

    override fun hasStartedGrading(): Boolean {
        return benchmark.classroom?.getAssessmentsForBenchmark(benchmark)?.firstOrNull()?.givenOn != null
    }

    override fun givenOn(): Date? {
        return benchmark.classroom?.getAssessmentsForBenchmark(benchmark)?.firstOrNull()?.givenOn
    }

    override fun accessHash(): String {
        return benchmark.classroom?.getAssessmentsForBenchmark(benchmark)?.firstOrNull()?.defaultAccessHash ?: ""
    }

    override fun isBenchmark(): Boolean {
        return true
    }
}
