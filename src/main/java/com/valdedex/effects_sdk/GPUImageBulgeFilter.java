/*
 * Drives a bulge distortion shader from a center, a radius and a scale. All three are uploaded as
 * uniforms each time the filter's inputs are bound, and the generic adjustment sets the scale.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class GPUImageBulgeFilter extends GPUFilterDefinition implements CenteredFilter, RadialFilter, ScaleFilter, AdjustableFilter {
    /**
     * Defaults are radius 0.25 and scale 0.5, with the center at (0.5, 0.5).
     */
    float _radius = 0.25f;
    float _scale = 0.5f;
    CGPoint _center = new CGPoint(0.5, 0.5);

    public void setRadius(float radius) {
        _radius = radius;
    }

    public void setScale(float scale) {
        _scale = scale;
    }

    @Override
    public void setCenter(double x, double y) {
        // Unlike the pinch filter, this filter stores the center without passing it through clamp
        // setters.
        _center = new CGPoint(x, y);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_bulge_distortion_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int inputShaderProgramHandle) {

        int mRadLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "radius");
        GLES20.glUniform1f(mRadLoc, _radius);

        int mScaleLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "scale");
        GLES20.glUniform1f(mScaleLoc, _scale);

        int mCenLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "center");
        // The center is uploaded as a single vec2 taken from the point's array form.
        GLES20.glUniform2fv(mCenLoc, 1, _center.toArray(), 0);

    }

    @Override
    public void setAdjustment(float adjustment) {
        setScale(adjustment);
    }
}
