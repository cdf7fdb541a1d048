package com.zalratia.teacher.utilities

fun String.rubyToJson() : String {
    // Plain text replacement, so "=>" or "nil" inside string values is rewritten as well.
    return this.replace("=>", ":")
               .replace("nil", "null")
}
