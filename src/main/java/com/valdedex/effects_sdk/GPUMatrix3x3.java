/*
 * Holds a 3×3 matrix as three GPUVector3 values and flattens them in order into nine floats: one
 * fills indices 0–2, two fills 3–5 and three fills 6–8.
 */
package com.valdedex.effects_sdk;

class GPUMatrix3x3 {
	public GPUVector3 one; 
	public GPUVector3 two;
	public GPUVector3 three;
	
	public GPUMatrix3x3() {
		one = new GPUVector3();
		two = new GPUVector3();
		three = new GPUVector3();
	}
	
	public float[] toArray() {
		float[] oneArray = one.toArray();
		float[] twoArray = two.toArray();
		float[] threeArray = three.toArray();
		
		float[] matrixData = new float [9];
		for (int i = 0; i < 3; i++) {
			matrixData[i] = oneArray[i];
			matrixData[i + 3] = twoArray[i];
			matrixData[i + 6] = threeArray[i];
		}
		
		return matrixData;
	}
}
