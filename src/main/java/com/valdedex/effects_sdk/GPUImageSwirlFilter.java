package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Twists the image around a centre point; the twist is strongest at the centre and fades out at
 * the radius. The angle sets how far it turns.
 */
class GPUImageSwirlFilter extends GPUFilterDefinition implements CenteredFilter, RadialFilter, AngleFilter {
    CGPoint _center = new CGPoint(0.5, 0.5);
    float _radius = 0.5f;
    float _angle = 1.0f;

    @Override
    public void setCenter(double x, double y) {
        _center = new CGPoint(x, y);
    }

    @Override
    public void setRadius(float radius) {
        _radius = radius;
    }

    @Override
    public void setAngle(float angle) {
        _angle = angle;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_swirl_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int program) {
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "center"), 1, _center.toArray(), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "radius"), _radius);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "angle"), _angle);
    }
}
