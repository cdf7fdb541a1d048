/*
 * Callback used by objective list rows, which can report a tap on either an objective or a
 * benchmark.
 */
package com.zalratia.teacher.main

import com.zalratia.teacher.models.Benchmark
import com.zalratia.teacher.models.Objective

interface OnObjectiveRowClickInteraction {
    fun onObjectiveClicked(objective: Objective)
    fun onBenchmarkClicked(benchmark: Benchmark)
}
