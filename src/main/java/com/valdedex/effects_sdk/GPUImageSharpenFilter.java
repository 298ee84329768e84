package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Sharpens with the four direct neighbours of each pixel; the shader takes the pixel step from the
 * render size. Sharpness runs from -4 (blur) through 0 (unchanged) to 4.
 */
class GPUImageSharpenFilter extends GPUFilterDefinition {
    float sharpness;

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_sharpen_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int program) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "sharpness"), sharpness);
    }
}
