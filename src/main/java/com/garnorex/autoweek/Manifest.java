/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.garnorex.autoweek;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garnorex.autoweek.permission.C2D_MESSAGE";
    }
}
