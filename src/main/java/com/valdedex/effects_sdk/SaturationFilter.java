/*
 * Single-input GPU filter that loads the saturation fragment shader and, at each bind, sets its
 * saturation uniform to the value given at construction.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class SaturationFilter extends GPUFilterDefinition {

    float saturation;

    public SaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public String getFragmentShaderName() {
        return "saturation_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        int saturationHandle = GLES20.glGetUniformLocation(programHandle, "saturation");
        GLES20.glUniform1f(saturationHandle, saturation);
    }
}
