package com.belmemex.todo

class AddNewItemRunnable(private val listener: AddNewItemEditListener) :
    Runnable {

    override fun run() {

        // Append a fresh empty row only once the last row has some text
        val lastEd = listener.activity.lastEditTextView
        // Throws a NullPointerException if lastEditTextView or its text is null.
        if (lastEd!!.text!!.isNotEmpty()) {

            listener.activity.addNewItem(listener.layout,"",false)

        }

    }

}
