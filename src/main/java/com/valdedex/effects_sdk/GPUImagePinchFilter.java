/*
 * Drives a pinch distortion shader from a center, a radius and a scale, sending all three as
 * uniforms at each bind. The center passes through clamp setters before it is stored.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class GPUImagePinchFilter extends GPUFilterDefinition implements CenteredFilter, ScaleFilter {
    CGPoint _center = new CGPoint(0.5, 0.5);
    /**
     * Defaults are radius 2.0 and scale 0.5, with the center at (0.5, 0.5).
     */
    float _radius = 2.0f;
    float _scale = 0.5f;

    @Override
    public void setCenter(double x, double y) {
        CGPoint newCenter = new CGPoint(x, y);
        // The point is first built from the raw values. Each coordinate is then set again through
        // the clamp setters, with 0.2 and 0.8 as its bounds.
        newCenter.setClampedX(0.2f, x, 0.8f);
        newCenter.setClampedY(0.2f, y, 0.8f);
        _center = newCenter;
    }

    @Override
    public void setScale(float scale) {
        _scale = scale;
    }

    public void setRadius(float _radius) {
        this._radius = _radius;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_pinch_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int inputShaderProgramHandle) {
        int mCenLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle, "center");
        // The center is uploaded as a single vec2 taken from the point's array form.
        GLES20.glUniform2fv(mCenLoc, 1, _center.toArray(), 0);

        int mRadLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle,"radius");
        GLES20.glUniform1f(mRadLoc, _radius);

        int mScaleLoc = GLES20.glGetUniformLocation(inputShaderProgramHandle,"scale");
        GLES20.glUniform1f(mScaleLoc, _scale);

    }

}
