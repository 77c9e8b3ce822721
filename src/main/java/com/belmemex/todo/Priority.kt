/*
 * Integer priority codes 0–2. Only normal is a val; the others can be set only inside.
 */
package com.belmemex.todo

object Priority {
  val normal = 0
  var high = 1
    private set
  var discreet = 2
    private set
}
