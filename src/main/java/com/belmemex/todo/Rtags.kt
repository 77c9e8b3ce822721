/*
 * String tags for a task's action kind, read-only outside this object.
 */
package com.belmemex.todo

object Rtags {
    var notags = "notags"
        private set
    var call = "call"
        private set
    var sms = "sms"
        private set
    var email = "email"
        private set
}
