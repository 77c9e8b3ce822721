/*
 * Fixed request codes 1–5 for contact, voice, storage and call requests.
 */
package com.belmemex.todo

object RequstCode {
    var contact = 1
        private set
    var voice = 2
        private set
    var writeExternal = 3
        private set
    var readExternal = 4
        private set
    var MakeCall = 5
        private set
}
