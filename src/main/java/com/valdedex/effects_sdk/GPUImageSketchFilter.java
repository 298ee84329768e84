package com.valdedex.effects_sdk;

/**
 * Pencil sketch: the Sobel edges drawn dark on white.
 */
class GPUImageSketchFilter extends GPUImageSobelEdgeDetectionFilter {

    public GPUImageSketchFilter(float width, float height) {
        super(width, height);
        fragmentShaders[1] = "image_sketch_fragment_shader.glsl";
    }
}
