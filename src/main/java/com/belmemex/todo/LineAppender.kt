/*
 * Appends each received line plus a newline to the shared builder.
 */
package com.belmemex.todo

internal class LineAppender(private val builder: StringBuilder) : Function1<String, Unit> {
    override fun invoke(line: String) {
        builder.append(line).append("\n")
    }

}
