/*
 * A Guava TypeToken that captures ArrayList<Subtask>, so the generic element type is kept at
 * runtime.
 */
package com.belmemex.todo

import com.google.common.reflect.TypeToken

import java.util.ArrayList

class SubtaskListToken : TypeToken<ArrayList<Subtask>>()
