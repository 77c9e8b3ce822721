/*
 * Holds the two text values that DbHelper's upgrade uses for the alarm-turn column.
 */
package com.belmemex.todo

object Alarm {
    val off = "Aarm off"
    val on = "Aarm on"
}
