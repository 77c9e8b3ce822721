package com.belmemex.todo

/**
 * The group that ListActivity passes under Key.from, read from the intent on every access.
 */
internal val ListTillYesterdayActivity.strFrom: String
    get() {

        val intent = this.intent

        val strFrom = intent.extras.getString(Key.from)



        return strFrom

    }
