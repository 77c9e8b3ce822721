package com.belmemex.todo

/**
 * Lengths of time in milliseconds.
 */
object mTime {
    const val MINUTE = 60000L
    const val HOUR = 3600000L
}
