package com.belmemex.todo

/**
 * Sender and reader match on these string values, not the property names. Changing a value breaks
 * lookups.
 */
object Key {
    val myAction = "myAction"
    val toInsert = "toInsert"
    val toEdit = "toEdit"
    val id = "tableIndexId"
    val from = "from"
    val commingFrom = "commingFrom"
    val myRemainderText = "myReminderText"
    val repeatGroup = "repeatgroup"
    val timevalue = "timevalue"
    val untilboolian = "untinlboolian"
    val untilTime = "untinltime"
    val dnd = "dnd"
    val fromMillis = "fromMillis"
    val toMillis= "toMillis"
    val addId = "ca-app-pub-0000000000000000~0000000000"
    val SelectionId = "selection"
    val statusGroup = "statusGroup"
    val reminderGroup = "reminderGroup"
    val requestCode = "requestCode"
}
