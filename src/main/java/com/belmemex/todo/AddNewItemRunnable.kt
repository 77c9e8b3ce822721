package com.belmemex.todo

class AddNewItemRunnable(private val listener: AddNewItemEditListener) :
    Runnable {

    override fun run() {

        // Append a fresh empty row only once the last row has some text
        // Throws a NullPointerException if lastEditTextView is null.
        if (listener.activity.lastEditTextView!!.text.isNotEmpty()) {

            listener.activity.addNewItem(listener.layout,"",false)

        }

    }

}
