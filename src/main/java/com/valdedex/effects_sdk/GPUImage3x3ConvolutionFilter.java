/*
 * A 3x3 convolution filter that sends its kernel to the fragment shader as the convolutionMatrix
 * uniform on each bind, on top of the texel sizes bound by its parent. The default kernel has a
 * single 1 at the center and zeros elsewhere, so until setConvolutionKernel is called the output
 * matches the input.
 */
package com.valdedex.effects_sdk;

import android.opengl.GLES20;

class GPUImage3x3ConvolutionFilter extends GPUImage3x3TextureSamplingDefinition {
    /**
     * Read at every bind, so a kernel set between renders takes effect on the next render.
     */
    GPUMatrix3x3 convolutionKernel;

    public void setConvolutionKernel(GPUMatrix3x3 convolutionKernel) {
        this.convolutionKernel = convolutionKernel;
    }
    public GPUImage3x3ConvolutionFilter(float width, float height) {
        super(width, height);

        GPUMatrix3x3 newKernel = new GPUMatrix3x3();
        // Zeroing the first and third vectors and setting the middle one to 0, 1, 0 leaves only
        // the center weight at 1.
        newKernel.one.zero();
        newKernel.two.set(new float[]{ 0.0f, 1.0f, 0.0f});
        newKernel.three.zero();
        setConvolutionKernel(newKernel);
    }
    @Override
    public void bindAdditionalInputs(int program) {
        // Binds texelWidth and texelHeight first, so the shader can step to neighbouring pixels.
        super.bindAdditionalInputs(program);
        int convolutionLocation = GLES20.glGetUniformLocation(program, "convolutionMatrix");
        float matrix[] = convolutionKernel.toArray();
        // Uploads one 3x3 matrix with transpose false, so the array from toArray is read as
        // column-major.
        GLES20.glUniformMatrix3fv(convolutionLocation, 1, false, matrix, 0);
    }

    @Override
    public String getFragmentShaderName() {
        return "image_3x3_convolution_fragment_shader.glsl";
    }
}
