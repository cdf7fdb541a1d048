/*
 * Common contract that lets assessments and benchmarks appear as search rows, each subclass
 * supplying titles, grading state, date and access hash.
 */
package com.zalratia.teacher.models

import java.util.Date

abstract class AssessmentSearchWrapper {

    abstract fun rowTitle(): String

    abstract fun trackerTitle(): String

    abstract fun objectivesString(): String

    abstract fun hasStartedGrading(): Boolean

    abstract fun givenOn(): Date?

    abstract fun accessHash(): String

    abstract fun isBenchmark(): Boolean
}
