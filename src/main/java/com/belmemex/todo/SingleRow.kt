/*
 * Holds one to-do row as strings; lateinit fields throw if read before being set, and the other
 * fields start with defaults.
 */
package com.belmemex.todo

@Suppress("LocalVariableName", "RedundantSetter")
class SingleRow {
    lateinit var TEXT: String
    lateinit var TIME: String
    var      GROUP:String="not replaced"
    var      IMAGE=""
    lateinit var PRIORITY:String
    lateinit var REPEAT:String
    lateinit var REPEATTAG:String
    lateinit var DATA :String
    lateinit var NOTE:String
    lateinit var STATUS:String
    lateinit var ID:String
    var      subTask=""
    var      alarmStatus=""
    var      snoozeTime=""
}
