/*
 * Defines one permission-name string constant as Manifest.permission.C2D_MESSAGE.
 */
package com.belmemex.todo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.belmemex.todo.permission.C2D_MESSAGE";
    }
}
