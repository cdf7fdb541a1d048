package com.zalratia.teacher.utilities

// Returns the receiver; when it is null, runs nullClause, which must not return normally.
inline fun<T> T?.guard(nullClause: () -> Nothing) : T {
    if(this == null) {
        nullClause()
    }
    else {
        return this
    }
}
/**
 * Unlike guard, failClause may return normally, and execution then carries on after the call.
 */
inline fun guardElse(test: Boolean, failClause: () -> (Unit)) {
    if(!test) {
        return failClause()
    }
}
inline fun<T> T?.guardIsNull(notNullClause: () -> Nothing) {
    if(!(this == null)) {
        notNullClause()
    }
}
