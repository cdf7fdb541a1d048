package com.zalratia.teacher.utilities

fun String.rubyToJson() : String {
    // Plain text replacement, so "=>" inside string values is rewritten as well. Only nil as a
    // whole word becomes null, there too; a longer word holding it, such as vanilla, stays.
    return this.replace("=>", ":")
               .replace("\\bnil\\b".toRegex(), "null")
}
