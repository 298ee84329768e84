package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Cartoon look: edges stronger than the threshold turn black, and the colours are reduced to a few
 * levels per channel.
 */
class ToonFilter extends GPUImage3x3TextureSamplingDefinition {
    float threshold = 0.2f;
    float quantization = 10f;

    public ToonFilter(float width, float height) {
        super(width, height);
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setQuantization(float quantization) {
        this.quantization = quantization;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_toon_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int program) {
        super.bindAdditionalInputs(program);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "threshold"), threshold);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "quantizationLevels"), quantization);
    }
}
