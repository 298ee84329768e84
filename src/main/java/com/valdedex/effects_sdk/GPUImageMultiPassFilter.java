/*
 * Base for filters drawn in several passes. Each stage index selects its own fragment shader, and
 * optionally its own vertex shader, from arrays that subclasses fill. Callers step through the
 * stages with incrementStage and return to stage 0 with reset. A vertex slot left null falls back
 * to the parent's vertex shader.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

abstract class GPUImageMultiPassFilter extends GPUFilterDefinition {

    private int maxStages = 1;
    protected String[] fragmentShaders;
    protected String[] vertexShaders;
    private int activeStage;

    protected boolean retainsOriginal = false;
    protected Bitmap cachedOriginal = null;

    public GPUImageMultiPassFilter(int max_stages)
    {
        // The arrays hold max_stages + 1 slots, so indexes 0 through max_stages are valid.
        // Stepping past that makes the shader getters throw.
        fragmentShaders = new String[max_stages+1];
        vertexShaders = new String[max_stages+1];
        maxStages = max_stages;
        activeStage = 0;
    }

    public void setActiveStage(int activeStage) {
        this.activeStage = activeStage;
    }

    public int getActiveStage() { return activeStage; }

    /**
     * The default returns null and supplies no override.
     */
    public Bitmap getOverrideBitmap(Bitmap incomingBitmap) { return null; }

    public int getMaxStage()
    {
        return maxStages;
    }

    @Override
    public String getFragmentShaderName() {
        return fragmentShaders[activeStage];
    }

    @Override
    public String getVertexShaderName() {

        String returnValue = vertexShaders[activeStage];
        if (returnValue == null)
            returnValue = super.getVertexShaderName();

        return returnValue;

    }

    public void incrementStage()
    {
        activeStage += 1;
    }

    public void reset()
    {
        activeStage = 0;
    }
}
