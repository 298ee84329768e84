package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Base for GPU filters. It names the shaders and binds extra uniforms before drawing, and all
 * filters share one texture handle manager.
 */
abstract class GPUFilterDefinition  {
    /**
     * There should only be one of these
     */
    protected static TextureHandleManager sTextureHandleManager = TextureHandleManager.getTextureHandleManager();

    /**
     * The vertex shader to use when applying this filter
     */
    public String getVertexShaderName() {
        return "per_pixel_vertex_shader.glsl";
    }
    public abstract String getFragmentShaderName();


    /* Bind additional non-vertex/fragment shader inputs, such as texel offsets. */
    public void bindAdditionalTextures(int program){}
    public void bindAdditionalInputs(int program) {}


    /* Other function calls*/
    public static int minMax(int in, int mi, int ma) {
        // Clamps a value into [mi, ma]. For example, minMax(300, 0, 255) is 255 and minMax(-5, 0,
        // 255) is 0.
        return Math.min(Math.max(in, mi), ma);
    }
    public static TextureHandleManager getTextureHandleManager() { return sTextureHandleManager; }

    public void destroy()  {

    }

    // deletes the texture for us
    public static void deleteTexture(int h) {
        int textureBuffers[] = new int[1];
        textureBuffers[0] = h;
        // Must run on the thread whose GL context owns the texture.
        GLES20.glDeleteTextures(1, textureBuffers, 0);
    }
}
