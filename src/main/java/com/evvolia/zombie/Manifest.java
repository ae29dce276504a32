/*
 * Holds the package's custom permission name as a string constant for code to reference.
 */
package com.evvolia.zombie;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evvolia.zombie.permission.C2D_MESSAGE";
    }
}
