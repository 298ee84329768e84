/*
 * Brightness filter: names its fragment shader and, when the program is bound, uploads the stored
 * value as the shader's "brightness" uniform.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class BrightnessFilter extends GPUFilterDefinition {
	float brightness;

	public BrightnessFilter(float brightness) {
		this.brightness = brightness;
	}

	@Override
	public String getFragmentShaderName() {
		return "image_brightness_fragment_shader.glsl";
	}

	@Override
	public void bindAdditionalInputs(int programHandle) {
		int mBrightnessLocation = GLES20.glGetUniformLocation(programHandle, "brightness");
		GLES20.glUniform1f(mBrightnessLocation, brightness);
	}
}
