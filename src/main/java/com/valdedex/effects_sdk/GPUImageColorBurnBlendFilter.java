/*
 * Color-burn blend of a second bitmap over the input; it only names its shader and binds no
 * uniforms of its own.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

class GPUImageColorBurnBlendFilter extends GPUImageTwoInputFilter {
    public GPUImageColorBurnBlendFilter(Bitmap pImage, float pBlend) {
        super(pImage,pBlend);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_color_burn_blend_fragment_shader.glsl";
    }
}
