package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Two passes: stage 0 turns the image into luminance, stage 1 sets each pixel to the edge strength
 * of the 3x3 Sobel operator. Subclasses replace the stage 1 shader.
 */
class GPUImageSobelEdgeDetectionFilter extends GPUImageMultiPassFilter {
    float texelWidth;
    float texelHeight;

    public GPUImageSobelEdgeDetectionFilter(float width, float height) {
        super(1);
        texelWidth = 1f / width;
        texelHeight = 1f / height;
        fragmentShaders[0] = "image_greyscale_fragment_shader.glsl";
        fragmentShaders[1] = "image_sobel_edge_detection_fragment_shader.glsl";
        vertexShaders[1] = "nearby_texel_sampling_vertex_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int program) {
        if (getActiveStage() == 1) {
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "texelWidth"), texelWidth);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "texelHeight"), texelHeight);
        }
    }
}
