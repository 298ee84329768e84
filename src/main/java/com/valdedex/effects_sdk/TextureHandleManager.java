package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads bitmaps as GL textures. One instance serves all filters; its methods must run on the
 * render thread, where the GL context is current.
 */
class TextureHandleManager {
    private static TextureHandleManager sInstance;

    private TextureHandleManager() {
    }

    public static synchronized TextureHandleManager getTextureHandleManager() {
        if (sInstance == null) {
            sInstance = new TextureHandleManager();
        }
        return sInstance;
    }

    /**
     * Uploads the bitmap into a new texture and leaves it bound to the active texture unit.
     * Returns the texture handle, or 0 when there is no bitmap to upload.
     *
     * @param recycle recycle the bitmap once it is uploaded
     */
    public int loadTexture(Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] handle = new int[1];
        GLES20.glGenTextures(1, handle, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
        setTextureParameters();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return handle[0];
    }

    /**
     * Linear sampling, clamped at the edges: the only wrapping that textures of any size allow.
     */
    static void setTextureParameters() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static void deleteTexture(int handle) {
        GPUFilterDefinition.deleteTexture(handle);
    }
}
