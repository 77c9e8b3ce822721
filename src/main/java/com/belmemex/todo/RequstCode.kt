package com.belmemex.todo

/**
 * These codes tell request results apart, so each must stay unique.
 */
object RequstCode {
    var Contact = 1
        private set
    var Voice = 2
        private set
    var WriteExternal = 3
        private set
    var ReadExternal = 4
        private set
    var MakeCall = 5
        private set
}
