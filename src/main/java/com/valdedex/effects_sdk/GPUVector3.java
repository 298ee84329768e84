/*
 * A mutable triple of floats that can be zeroed, filled from an array, or copied out as a new
 * three-element array.
 */
package com.valdedex.effects_sdk;

class GPUVector3 {
	public float one;
	public float two;
	public float three;
	
	public void zero() {
		one = 0;
		two = 0;
		three = 0;
	}
	
	/**
	 * Copies up to three entries, and missing ones become 0: [5] gives (5, 0, 0), an empty array
	 * gives all zeros, and extra entries are ignored.
	 */
	public void set(float[] array) {
		if (array.length >= 3) {
			one = array[0];
			two = array[1];
			three = array[2];
		} else {
			if (array.length > 0) {
				one = array[0];
			} else {
				one = 0;
			}
			
			if (array.length > 1) {
				two = array[1];
			} else {
				two = 0;
			}
			
			three = 0;
		}
	}
	
	public float[] toArray() {
		float[] retArray = new float [3];
		retArray[0] = one;
		retArray[1] = two;
		retArray[2] = three;
		return retArray;
	}
}
