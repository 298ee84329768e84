package com.valdedex.effects_sdk;

/**
 * Tones the image in brown, like an old photograph.
 */
class SepiaFilter extends GPUFilterDefinition {

    @Override
    public String getFragmentShaderName() {
        return "image_sepia_fragment_shader.glsl";
    }
}
