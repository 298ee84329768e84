/*
 * Names the stretch distortion shader and, at bind time, uploads the centre as its two-component
 * "center" uniform; setCenter replaces the point the next bind sends.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Stretches the image outwards from a centre point.
 */
class GPUImageStretchFilter extends GPUFilterDefinition implements CenteredFilter {
    /**
     * The default is (0.5, 0.5), kept until setCenter is called.
     */
    CGPoint _center = new CGPoint(0.5, 0.5);

    @Override
    public void setCenter(double x, double y) {
        _center = new CGPoint(x, y);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_stretch_distortion_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int program) {
        // glUniform2fv reads one vec2 from offset 0, so toArray must give at least two floats.
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "center"), 1, _center.toArray(), 0);
    }
}
