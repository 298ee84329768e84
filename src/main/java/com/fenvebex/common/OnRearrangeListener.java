/*
 * Callback reporting that an item moved from one position to another.
 */
package com.fenvebex.common;

public interface OnRearrangeListener {
	void onRearrange(int from, int to); 
}
