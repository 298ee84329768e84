package com.valdedex.effects_sdk;

/** Sets each pixel's R, G, B and A value to the neighboring edge strength using the 3x3 Prewitt
 * operator.
 */
class GPUImagePrewittEdgeDetectionFilter extends GPUImageSobelEdgeDetectionFilter {

    public GPUImagePrewittEdgeDetectionFilter(float vw, float vh) {
        super(vw,vh);
        // Must follow super(), which allocates the arrays. Only stage 1 is replaced.
        fragmentShaders[1] = "image_prewitt_fragment_shader.glsl";
    }

}
