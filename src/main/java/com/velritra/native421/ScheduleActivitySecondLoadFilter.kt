package com.velritra.native421

/**
 * Same test as the first filter: blank or empty strings fail and anything else passes.
 */
internal object ScheduleActivitySecondLoadFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean = !value.isBlank()
}
