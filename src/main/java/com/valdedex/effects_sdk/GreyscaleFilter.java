package com.valdedex.effects_sdk;

/**
 * Replaces each colour by its luminance.
 */
class GreyscaleFilter extends GPUFilterDefinition {

    @Override
    public String getFragmentShaderName() {
        return "image_greyscale_fragment_shader.glsl";
    }
}
