/*
 * Applies a contrast shader whose only setting, fixed at construction, is sent as the contrast
 * uniform whenever inputs are bound.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class GPUImageContrastFilter extends GPUFilterDefinition {
    /**
     * No setter exists, so a different contrast needs a new filter.
     */
    float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_contrast_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int inputShaderProgramHandle) {
        int mContrastLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "contrast");
        GLES20.glUniform1f(mContrastLoc, contrast);
    }
}
