/*
 * Holds one permission name string as a compile-time constant inside a nested permission class.
 */
package com.bridavex.jmapp;

public final class Manifest {
    public static final class permission {
            public static final String JPUSH_MESSAGE = "com.bridavex.jmapp.permission.JPUSH_MESSAGE";
    }
}
