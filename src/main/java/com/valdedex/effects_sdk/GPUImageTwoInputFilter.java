/*
 * Base for filters that blend a second bitmap into the input. It binds that bitmap on texture unit
 * 1 as sampler inputImageTexture2 and enables the second texture-coordinate attribute of the
 * two-input vertex shader. Subclasses supply the fragment shader and uniforms such as the alpha
 * kept here.
 */
package com.valdedex.effects_sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import static android.opengl.GLES20.*;

@TargetApi(Build.VERSION_CODES.FROYO)
abstract class GPUImageTwoInputFilter extends GPUFilterDefinition {
	Bitmap mImageToBlend;
	float mAlpha;
    Context mContext;

	int filterSecondTextureCoordinateAttribute;
    int filterInputTextureUniform2;
    int filterSourceTexture2 = 0;


	public GPUImageTwoInputFilter(Bitmap imageToBlend, float alpha) {
		mImageToBlend = imageToBlend;
		mAlpha = alpha;
	}
    
    /**
     * Recycles the blend bitmap, so the filter owns it after construction and the caller must not
     * use it afterwards.
     */
    public void destroy() {
    	if (mImageToBlend != null) {
    		mImageToBlend.recycle();
    		mImageToBlend = null;
    	}

    	if (filterSourceTexture2 != 0) {
    		 deleteTexture(filterSourceTexture2);
    		 filterSourceTexture2 = 0;
    	}
    }
    
	@Override
	public String getVertexShaderName() {
		return "android_two_input_texture_vertex_shader.glsl";
	}
	
	@Override
    public void bindAdditionalTextures(int filterProgram) {
        filterSecondTextureCoordinateAttribute = glGetAttribLocation(filterProgram,"inputTextureCoordinate2");
        filterInputTextureUniform2 = glGetUniformLocation(filterProgram, "inputImageTexture2");
        
        // glGetAttribLocation returns −1 when the shader lacks the attribute, and enabling is then
        // skipped.
        if (filterSecondTextureCoordinateAttribute != -1) {
        	glEnableVertexAttribArray(filterSecondTextureCoordinateAttribute);
        }

    	glActiveTexture(GL_TEXTURE1);
        
        // Each bind deletes the previous texture and uploads the bitmap again.
        if (filterSourceTexture2 != 0) {
        	deleteTexture(filterSourceTexture2);
        	filterSourceTexture2 = 0;
        }
        filterSourceTexture2 = sTextureHandleManager.loadTexture(mImageToBlend, false);
  		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
  		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
  		glBindTexture(GL_TEXTURE_2D, filterSourceTexture2);
  		glUniform1i(filterInputTextureUniform2, 1);
    }
}
