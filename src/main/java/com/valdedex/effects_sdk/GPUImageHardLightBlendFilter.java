/*
 * Hard-light blend of a second bitmap over the input, passing the inherited mAlpha to the shader's
 * alpha uniform.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

class GPUImageHardLightBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageHardLightBlendFilter(Bitmap bitmap, float v) {
        super(bitmap, v);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_hard_light_blend_fragment_shader.glsl";
    }

    /**
     * Alpha is uploaded again on every bind, so whatever mAlpha holds at that moment reaches the
     * shader.
     */
    public void bindAdditionalInputs(int inputShaderProgramHandle) {
        int mAlphaLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "alpha");
        GLES20.glUniform1f(mAlphaLoc, mAlpha);
    }
}
