package com.velritra.native421

/**
 * A predicate that keeps only strings with a non-whitespace character, so "" and "  " are dropped.
 */
internal object ScheduleActivityFirstLoadFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean = !value.isBlank()
}
