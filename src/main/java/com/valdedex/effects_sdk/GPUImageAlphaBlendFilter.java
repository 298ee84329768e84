/*
 * Blends a second bitmap into the input through the alpha blend shader, sending a fixed mixture
 * amount as the mixturePercent uniform.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

class GPUImageAlphaBlendFilter extends GPUImageTwoInputFilter {
    float mix;

    /**
     * pBlend goes to the two-input base, while mix is kept here and feeds only mixturePercent.
     */
    public GPUImageAlphaBlendFilter(Bitmap bmp, float pBlend, float mix) {
        super(bmp,pBlend);
        this.mix = mix;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_alpha_blend_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int inputShaderProgramHandle) {
        int mPercLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "mixturePercent");
        GLES20.glUniform1f(mPercLoc, mix);
    }
}
