package com.belmemex.todo

/**
 * How TillYesterdayAdapter binds its boxes: as the user left them, all checked or all unchecked.
 */
object checkStatus {
    val default = 0
    val doChecked = 1
    val doUncheckd = 2
}
