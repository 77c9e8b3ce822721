package com.belmemex.todo

/**
 * Task states as stored in the status column, and the filters the lists ask for.
 */
object Status {
    val upcoming = "upcoming"
    val pending = "pending"
    val done = "done"
    val repeat = "repeat"
    val all = "all"
    val notDone = "notDone"
    val firstRow = BTN_FIRST_ROW
}
