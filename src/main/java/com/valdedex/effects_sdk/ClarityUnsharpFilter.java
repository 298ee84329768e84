/*
 * Runs four shader stages: a Gaussian blur, a second blur, an unsharp mask that takes a second
 * input texture, and a saturation pass. getOverrideBitmap saves the incoming image at stage 0. At
 * stage 2 it returns that saved image and stores the stage-2 input in cachedOriginal.
 * bindAdditionalTextures sets per-stage uniforms and, at stage 2, uploads whatever cachedOriginal
 * then holds onto texture unit 1. This class owns filterSourceTexture2 and deletes it on reload
 * and in destroy.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

class ClarityUnsharpFilter extends GPUImageMultiPassFilter {
	private int filterSourceTexture2;
	float _intensity;
	float _blurSize;
	float _saturation;

	float _height;
	float _width;

	public ClarityUnsharpFilter(int width, int height) {
		super(3);
		retainsOriginal = true;

		_width = width;
		_height = height;

		fragmentShaders[0] = "gaussian_blur_fragment_shader.glsl";
		vertexShaders[0] = "gaussian_blur_vertex_shader.glsl";

		fragmentShaders[1] = "gaussian_blur_fragment_shader.glsl";
		vertexShaders[1] = "gaussian_blur_vertex_shader.glsl";

		fragmentShaders[2] = "unsharp_mask_fragment_shader.glsl";
		vertexShaders[2] = "two_input_texture_vertex_shader.glsl";

		fragmentShaders[3] = "saturation_fragment_shader.glsl";
		vertexShaders[3] = "per_pixel_vertex_shader.glsl";

		_intensity = .55f;
		_blurSize = 1.0f;
		_saturation = 1.2f;
	}

	@Override
	public void destroy() {
		super.destroy();

		// Zero means no texture is held, so destroy is a no-op for it when stage 2 never ran.
		if (filterSourceTexture2 != 0)
			TextureHandleManager.deleteTexture(filterSourceTexture2);
		filterSourceTexture2 = 0;
	}

	@Override
	public Bitmap getOverrideBitmap(Bitmap currentImage) {
		// Only stages 0 and 2 override the input; every other stage returns null.
		if (getActiveStage() == 0) {
			cachedOriginal = currentImage;
		} else if (getActiveStage() == 2) {
			// unsharp pass: hand back the original, keep the blurred image
			Bitmap temp = cachedOriginal;
			cachedOriginal = currentImage;
			return temp;
		}

		return null;
	}

	@Override
	public void bindAdditionalTextures(int programHandle) {
		super.bindAdditionalInputs(programHandle);
		if (getActiveStage() == 0 || getActiveStage() == 1) {
			int blurSizeHandle = GLES20.glGetUniformLocation(programHandle,
					"blurSize");
			GLES20.glUniform1f(blurSizeHandle, _blurSize);

			int texelWidthOffsetUniform = GLES20.glGetUniformLocation(
					programHandle, "texelWidthOffset");
			GLES20.glUniform1f(texelWidthOffsetUniform, _width);

			int texelHeightOffsetUniform = GLES20.glGetUniformLocation(
					programHandle, "texelHeightOffset");
			GLES20.glUniform1f(texelHeightOffsetUniform, _height);
		} else if (getActiveStage() == 2) {
			int filterInputTextureUniform2 = GLES20.glGetUniformLocation(
					programHandle, "inputImageTexture2");

			int unsharpIntensityUniformHandle = GLES20.glGetUniformLocation(
					programHandle, "intensity");
			GLES20.glUniform1f(unsharpIntensityUniformHandle, _intensity);

			// Unit 1 is made active first so the second image lands on the unit that the sampler
			// is set to below, leaving unit 0 for the pass input.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

			// The previous run's texture is deleted before a new upload, so repeated stage-2
			// passes do not pile up GL textures.
			if (filterSourceTexture2 != 0) {
				TextureHandleManager.deleteTexture(filterSourceTexture2);
				filterSourceTexture2 = 0;
			}

			filterSourceTexture2 = sTextureHandleManager.loadTexture(
					cachedOriginal, false);

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
			GLES20.glUniform1i(filterInputTextureUniform2, 1);
		} else if (getActiveStage() == 3) {
			int saturationUniformHandle = GLES20.glGetUniformLocation(
					programHandle, "saturation");
			GLES20.glUniform1f(saturationUniformHandle, _saturation);
		}
	}

	public void setIntensity(float value) {
		_intensity = value;
	}

	public void setSaturation(float value) {
		// Doubled, so setSaturation(0.6) gives the default 1.2.
		_saturation = value * 2;
	}

	public void setBlurSize(float value) {
		_blurSize = value;
	}
}
