package com.valdedex.effects_sdk;

/**
 * Passes the image through unchanged.
 */
class CleanFilter extends GPUFilterDefinition {

    @Override
    public String getFragmentShaderName() {
        return "image_passthrough_fragment_shader.glsl";
    }
}
