/*
 * Sharpen-and-saturate filter that names its vertex and fragment shaders and uploads two scaled
 * uniforms.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class ClarityFilter extends GPUFilterDefinition {
	float saturation;
	float sharpness;

	public ClarityFilter(float saturation, float sharpness) {
		this.saturation = saturation * 2;
		// Centers sharpness on 0.5, so inputs 0, 0.5 and 1 become -4, 0 and 4. Saturation is
		// doubled, so 0.5 becomes 1.0.
		this.sharpness = (sharpness - 0.5f) * 8;
	}

	@Override
	public String getFragmentShaderName() {
		return "sharp_clarity_fragment_shader.glsl";
	}

	@Override
	public String getVertexShaderName() {
		return "sharp_clarity_vertex_shader.glsl";
	}

	@Override
	public void bindAdditionalInputs(int programHandle) {
		int saturationUniformHandle = GLES20.glGetUniformLocation(
				programHandle, "saturation");
		GLES20.glUniform1f(saturationUniformHandle, saturation);
		int sharpnessUniformHandle = GLES20.glGetUniformLocation(programHandle,
				"sharpness");
		GLES20.glUniform1f(sharpnessUniformHandle, sharpness);
	}
}
