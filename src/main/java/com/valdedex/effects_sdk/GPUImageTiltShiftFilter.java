package com.valdedex.effects_sdk;

/**
 * Miniature look: the clarity filter's two blur passes, then a pass that keeps a horizontal band
 * across the middle sharp and fades into the blurred image above and below it. Its saturation
 * stage is not run.
 */
class GPUImageTiltShiftFilter extends ClarityUnsharpFilter {

    public GPUImageTiltShiftFilter(int width, int height) {
        super(width, height);
        fragmentShaders[2] = "image_tilt_shift_fragment_shader.glsl";
        setBlurSize(3.0f);
    }

    @Override
    public int getMaxStage() {
        return 2;
    }
}
