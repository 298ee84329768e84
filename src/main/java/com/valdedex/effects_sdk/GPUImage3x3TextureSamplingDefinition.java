/*
 * A base class for filters that sample the eight neighbours of each pixel. It converts the image
 * size to the size of one texel in texture coordinates, uses a vertex shader that samples nearby
 * texels, and uploads both texel sizes as uniforms each time inputs are bound.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

abstract class GPUImage3x3TextureSamplingDefinition extends GPUFilterDefinition {
    /**
     * One texel in texture coordinates; for example a width of 1024 gives 1/1024 = 0.0009765625.
     */
    float texelWidth;
    float texelHeight;

    int texelWidthUniform;
    int texelHeightUniform;

    public GPUImage3x3TextureSamplingDefinition(float width, float height) {
        // The width and height must be non-zero; a zero gives an infinite texel size.
        texelWidth = 1f / width;
        texelHeight = 1f / height;
    }

    @Override
    public String getVertexShaderName() {
        return "nearby_texel_sampling_vertex_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int program) {
        // Uniform locations are looked up again on every bind, since the program passed in may
        // differ between calls.
        int texelWidthUniform = GLES20.glGetUniformLocation(program, "texelWidth");
        int texelHeightUniform = GLES20.glGetUniformLocation(program, "texelHeight");

        GLES20.glUniform1f(texelWidthUniform, texelWidth);
        GLES20.glUniform1f(texelHeightUniform, texelHeight);
    }
}
