/*
 * Returns the given layout resource id unchanged.
 */
package com.fenvebex.common;

public class AppEnvironmentLayouts {
    public static int GetLayout(int INLAYOUT) {
        return INLAYOUT;
    }
}
