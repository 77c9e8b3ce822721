package com.belmemex.todo

/**
 * Told by TillYesterdayAdapter how many rows are selected.
 */
interface CommunicatorCheckBox {
    fun checkChanged(size: Int)
}
