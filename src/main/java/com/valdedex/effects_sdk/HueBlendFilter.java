/*
 * Two-input blend that uses the HSL blend shader. On each bind it sets the shader's hslChannel
 * uniform to 1 and its alpha uniform to the value given at construction.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

import static android.opengl.GLES20.*;

class HueBlendFilter extends GPUImageTwoInputFilter {
	public HueBlendFilter(Bitmap imageToBlend, float alpha) {
		super(imageToBlend, alpha);
	}
	
	@Override
	public String getFragmentShaderName() {
		return "hsl_blend_fragment_shader.glsl";
	}
	
	@Override
	public void bindAdditionalInputs(int program) {
		int hslChannelUniform = glGetUniformLocation(program, "hslChannel");
		glUniform1i(hslChannelUniform, 1);
		int alphaUniform = glGetUniformLocation(program, "alpha");
		glUniform1f(alphaUniform, mAlpha);	
	}
}
