/*
 * Soft-light blend of the input with the bitmap given to GPUImageTwoInputFilter, with mAlpha sent
 * as the shader's alpha on every draw.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

class GPUImageSoftLightBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageSoftLightBlendFilter(Bitmap bmp, float alpha) {
        super(bmp, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_soft_light_blend_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int inputShaderProgramHandle) {
        // A location of -1, returned when the shader lacks the uniform, is ignored by glUniform1f.
        int mAlphaLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "alpha");
        GLES20.glUniform1f(mAlphaLoc, mAlpha);
    }
}
