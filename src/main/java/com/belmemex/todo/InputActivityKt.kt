package com.belmemex.todo

private inline val InputActivity.s: String
    get() = intent.extras!!.get(Key.id).toString()
