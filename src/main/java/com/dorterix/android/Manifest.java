/*
 * Defines the C2D_MESSAGE permission name as a string constant.
 */
package com.dorterix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorterix.android.permission.C2D_MESSAGE";
    }
}
