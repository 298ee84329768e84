/*
 * Blends a second bitmap into the input on the GPU using the HSL blend fragment shader. At bind
 * time it sets the hslChannel uniform to 2 and the alpha uniform to the inherited mAlpha.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

class SaturationBlendFilter extends GPUImageTwoInputFilter {

    public SaturationBlendFilter (Bitmap imageToBlend, float alpha) {
        super(imageToBlend, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "hsl_blend_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        int blendModeHandle = GLES20.glGetUniformLocation(programHandle, "hslChannel"); // selects the HSL channel to blend
        GLES20.glUniform1i(blendModeHandle, 2);
        int alphaHandle = GLES20.glGetUniformLocation(programHandle, "alpha");
        GLES20.glUniform1f(alphaHandle, mAlpha);
    }
    
}
