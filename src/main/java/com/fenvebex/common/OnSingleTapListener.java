/*
 * Callback invoked for a single tap, returning a boolean to its caller.
 */
package com.fenvebex.common;

public interface OnSingleTapListener {
	boolean onSingleTap();
}
