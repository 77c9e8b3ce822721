package com.belmemex.todo;

/**
 * One row of a task's list; Gson stores the list as JSON in the subtask column.
 */
public class Subtask {
    private String subtask = "";
    private boolean done;

    public String getSubtask() {
        return subtask;
    }

    public void setSubtask(String subtask) {
        this.subtask = subtask;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
