/*
 * A GPU filter that applies a tone curve taken from a ready-made bitmap, bound as a second texture
 * for the tone-curve fragment shader. Each bind deletes the previous texture and uploads the
 * bitmap again, so the bitmap has to stay alive until destroy. destroy recycles the bitmap and
 * frees the texture.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.GLES20;

class PreCalculatedCurveFilter extends GPUFilterDefinition {

    private Bitmap mCurveBitmap;
    /**
     * 0 means no texture is currently uploaded.
     */
    private int toneCurveTexture;

    public PreCalculatedCurveFilter(Bitmap curveBitmap) {
        mCurveBitmap = curveBitmap;
    }

    @Override
    public void destroy() {
        if (mCurveBitmap != null) {
            mCurveBitmap.recycle();
            mCurveBitmap = null;
        }
        if (toneCurveTexture != 0) {
            TextureHandleManager.deleteTexture(toneCurveTexture);
        }
        // Reset to 0 so a repeated destroy, or a later bind, does not delete the same handle
        // twice.
        toneCurveTexture = 0;

    }

    @Override
    public String getFragmentShaderName() {
        return "image_tone_curve_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int mProgram) {

    }

    @Override
    @SuppressLint("InlinedApi")
    public void bindAdditionalTextures(int mProgram)
    {
        int toneCurveTextureUniform = GLES20.glGetUniformLocation(mProgram, "toneCurveTexture");

        // The curve is placed on texture unit 1, and the sampler uniform is set to 1 below to
        // match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        if (toneCurveTexture != 0) {
            TextureHandleManager.deleteTexture(toneCurveTexture);
            toneCurveTexture = 0;
        }
        toneCurveTexture = sTextureHandleManager.loadTexture(mCurveBitmap, false);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTexture);
        GLES20.glUniform1i(toneCurveTextureUniform, 1);
    }
}
