/*
 * Color-balance filter that picks one of three shaders by axis and uploads a normalized amount
 * uniform.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class ColorBalanceFilter extends GPUFilterDefinition {
	public static final int CYAN_RED = 1;
	public static final int MAGENTA_GREEN = 2;
	public static final int YELLOW_BLUE = 3;

	int mFilterToUse;
	float mAmount;

	public ColorBalanceFilter(int filterToUse, int amount) {
		mFilterToUse = filterToUse;
		// Scales a 0–255 amount to 0–1; for example, 51 becomes 0.2.
		mAmount = amount / 255f;
	}

	@Override
	public String getFragmentShaderName() {

		// Any value other than CYAN_RED or MAGENTA_GREEN, including 0, selects the yellow-blue
		// shader.
		String fragShader = (mFilterToUse == CYAN_RED) ? "color_balance_cyan_red.glsl"
				: (mFilterToUse == MAGENTA_GREEN) ? "color_balance_magenta_green.glsl"
						: "color_balance_yellow_blue.glsl";
		return fragShader;
	}

	@Override
	public void bindAdditionalInputs(int programHandle) {
		int uniform = GLES20.glGetUniformLocation(programHandle, "amount");
		GLES20.glUniform1f(uniform, mAmount);
	}

}
