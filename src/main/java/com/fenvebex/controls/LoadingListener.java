/*
 * Declares a pair of callbacks that mark when a load begins and when it ends.
 */
package com.fenvebex.controls;

public interface LoadingListener
{
	void onLoadBegin();
	void onLoadEnd();
}
