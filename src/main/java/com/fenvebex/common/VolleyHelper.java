/*
 * Declares an empty class with no fields or methods.
 */
package com.fenvebex.common;

public class VolleyHelper {
	
}
