/*
 * Embosses by giving its 3x3 convolution base a kernel built from one intensity value. The kernel
 * is rebuilt whenever the intensity or the generic adjustment changes.
 */
package com.valdedex.effects_sdk;

class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter implements IntensityFilter {
    float _intensity;

    public void setAdjustment(float adjustment) {
        setIntensity(adjustment);
    }

    @Override
    public void setIntensity(float intensity) {
        _intensity = intensity;
        // For example, intensity 1 gives rows (-2,-1,0), (-1,1,1) and (0,1,2). The entries always
        // sum to 1, so flat areas keep their value at any intensity.
        GPUMatrix3x3 embossMatrix = new GPUMatrix3x3();
        embossMatrix.one.one = -2.0f * _intensity;
        embossMatrix.one.two = -_intensity;
        embossMatrix.one.three = 0.0f;
        embossMatrix.two.one = -_intensity;
        embossMatrix.two.two = 1.0f;
        embossMatrix.two.three = _intensity;
        embossMatrix.three.one = 0.0f;
        embossMatrix.three.two = _intensity;
        embossMatrix.three.three = 2.0f * _intensity;
        setConvolutionKernel(embossMatrix);
    }

    public GPUImageEmbossFilter(float vw, float vh) {
        super(vw, vh);
        // The default intensity is 1.
        setIntensity(1.0f);

    }

}
