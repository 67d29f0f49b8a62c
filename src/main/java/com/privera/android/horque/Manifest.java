/*
 * Holds the push-messaging permission name as a compile-time constant.
 */
package com.privera.android.horque;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.privera.google.free.ks2.permission.C2D_MESSAGE";
    }
}
