/*
 * Holds the permission name string for this package's C2D_MESSAGE permission.
 */
package com.dallatia.rxcam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dallatia.rxcam.permission.C2D_MESSAGE";
    }
}
