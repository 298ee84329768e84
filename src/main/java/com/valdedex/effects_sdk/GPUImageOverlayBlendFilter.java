/*
 * Overlay blend of a second bitmap over the input, sending the inherited mAlpha to the shader
 * under the name overlayAlpha.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

class GPUImageOverlayBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageOverlayBlendFilter(Bitmap bitmap, float v) {
        super(bitmap, v);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_overlay_blend_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int inputShaderProgramHandle) {
        // This shader's uniform is named overlayAlpha rather than the alpha used by the other
        // blends.
        int mOverlayAlphaLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "overlayAlpha");
        GLES20.glUniform1f(mOverlayAlphaLoc, mAlpha);
    }
}
