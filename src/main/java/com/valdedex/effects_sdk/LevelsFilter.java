/*
 * Supplies a levels adjustment to a GPU filter: the constructor scales black, mid and white from
 * 0–255 to 0–1, so 128 becomes about 0.502, and bindAdditionalInputs sets them and the channel as
 * uniforms of the levels shader.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class LevelsFilter extends GPUFilterDefinition{
    float mBlack;
    int mChannel;
    float mMid;
    float mWhite;

    public LevelsFilter(int black, int mid, int white, int channel){
        super();
        mBlack = (float) (black/255.0);
        mChannel = channel;
        mMid = (float) (mid/255.0);
        mWhite = (float) (white/255.0);
    }

    @Override
    public String getFragmentShaderName() {
        return "levels_fragment_shader.glsl";
    }

    /**
     * Uniforms are looked up by name on each call and set on the program currently in use, so that
     * program must be active first.
     */
    @Override
    public void bindAdditionalInputs(int mGLProgram){
        int mBlackHandle = GLES20.glGetUniformLocation(mGLProgram, "black");
        GLES20.glUniform1f(mBlackHandle, mBlack);
        int mMidHandle = GLES20.glGetUniformLocation(mGLProgram, "mid");
        GLES20.glUniform1f(mMidHandle, mMid);
        int mWhiteHandle = GLES20.glGetUniformLocation(mGLProgram, "white");
        GLES20.glUniform1f(mWhiteHandle, mWhite);
        int mChannelHandle = GLES20.glGetUniformLocation(mGLProgram, "channel");
        GLES20.glUniform1i(mChannelHandle, mChannel);
    }

}
