package com.valdedex.effects_sdk;

import android.opengl.GLES20;

/**
 * Manages GLES FrameBuffers and RenderBuffers.  For each GLES instance initialized, 
 * there should be only one instance of this class.
 */
class GLBufferManager {

    /**
     * A value of 0 means no handle has been generated yet. initBufferHandles only fills fields
     * that are still 0.
     */
    private int mFrameBufferHandle = 0;
    private int mDepthRenderBufferHandle = 0;  
 
    public GLBufferManager() {
    }
    
    /**
     * Call this method when the a new GLES instance is initialized and 
     * the buffers need to reset.
     */
    public void resetBufferHandles() {
        // Handles from an earlier GLES context do not apply to a new one, so zeroing first forces
        // fresh ones to be generated.
        mFrameBufferHandle = 0;
        mDepthRenderBufferHandle = 0;
        
        initBufferHandles();
    }
    
    /**
     * Initializes the buffers for the current GLES context.
     */
    public void initBufferHandles() {
        // Calling this again keeps any existing handles and generates only the missing ones.
        if (mFrameBufferHandle == 0) {
            int[] bufferHandle = new int[1];
            GLES20.glGenFramebuffers(1, bufferHandle, 0);
            mFrameBufferHandle = bufferHandle[0];
        }
        
        if (mDepthRenderBufferHandle == 0) {
            int[] bufferHandle = new int[1];
            GLES20.glGenRenderbuffers(1, bufferHandle, 0);
            mDepthRenderBufferHandle = bufferHandle[0];
        }
    }
    
    /**
     * @return The frame buffer handle for the current GLES context.
     */
    public int getFrameBufferHandle() {
        return mFrameBufferHandle; 
    }
    
    /**
     * @return The depth render buffer handle for the current GLES context.
     */
    public int getDepthRenderBufferHandle() {
        return mDepthRenderBufferHandle; 
    }
        
}
