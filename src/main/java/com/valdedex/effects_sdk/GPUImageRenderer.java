package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one filter pass over the input image into a texture of the render size, attached to the
 * frame buffer, which stays bound so the caller can read the pixels back. GPUFilterRunner drives
 * it on its render thread: setInputBitmap and setFilter, onSurfaceCreated, onSurfaceChanged, then
 * one onDrawFrame per pass.
 *
 * A pass reads the bitmap set last; when no bitmap was set since the previous pass it reads that
 * pass's output, so the stages of a multi-pass filter follow on from each other. Texture row 0 is
 * bitmap row 0 and frame buffer row 0, so the read-back needs no flip.
 *
 * Every shader gets the attributes "position" and "inputTextureCoordinate" (also fed to
 * "inputTextureCoordinate2" where a two-input shader has it), the input on texture unit 0 as
 * "inputImageTexture", and "imageSize", the render size in pixels.
 */
class GPUImageRenderer implements GLSurfaceView.Renderer {
    private static final R1Logger logger = new R1Logger("GPUImageRenderer");

    private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
    private static final float[] TEXTURE_COORDINATES = { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f };

    /** Texture coordinates of the quad; made again when cleared. */
    public FloatBuffer texBuffer;
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);

    private final ShaderManager shaderManager;
    private final GLBufferManager bufferManager = new GLBufferManager();
    private final HashMap<String, Integer> programs = new HashMap<String, Integer>();

    private int renderWidth;
    private int renderHeight;
    private Bitmap inputBitmap;
    private boolean inputChanged;
    private GPUFilterDefinition filter;

    private int inputTexture;
    private final int[] frameTextures = new int[2];
    private int frameWidth;
    private int frameHeight;
    /** Index of the frame texture the last pass drew into, -1 when a new input is pending. */
    private int lastFrame = -1;

    public GPUImageRenderer() {
        Context context = R1PhotoEffectsSDK.getManager().ApplicationContext;
        shaderManager = new ShaderManager(context, new ResourceFileManager(context, R.raw.shaders));
    }

    public void setRenderWidth(int width) {
        renderWidth = width;
    }

    public void setRenderHeight(int height) {
        renderHeight = height;
    }

    public void setInputBitmap(Bitmap bitmap) {
        inputBitmap = bitmap;
        inputChanged = true;
    }

    public void setFilter(GPUFilterDefinition filter) {
        this.filter = filter;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        bufferManager.initBufferHandles();
    }

    /**
     * The surface is the runner's fixed-size pbuffer. Passes draw into frame textures of the
     * render size instead, made again when that size changes.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (frameWidth != renderWidth || frameHeight != renderHeight) {
            for (int i = 0; i < frameTextures.length; i++) {
                if (frameTextures[i] != 0) {
                    TextureHandleManager.deleteTexture(frameTextures[i]);
                }
            }
            GLES20.glGenTextures(frameTextures.length, frameTextures, 0);
            for (int frameTexture : frameTextures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
                TextureHandleManager.setTextureParameters();
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, renderWidth, renderHeight, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            }
            frameWidth = renderWidth;
            frameHeight = renderHeight;
            lastFrame = -1;
        }
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (filter == null || inputBitmap == null) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (inputChanged) {
            if (inputTexture != 0) {
                TextureHandleManager.deleteTexture(inputTexture);
            }
            inputTexture = GPUFilterDefinition.getTextureHandleManager().loadTexture(inputBitmap, false);
            inputChanged = false;
            lastFrame = -1;
        }
        if (filter instanceof GPUImageMultiPassFilter) {
            GPUImageMultiPassFilter multiPass = (GPUImageMultiPassFilter) filter;
            // a filter that needs the untouched image in a later stage is shown it before stage 0
            if (multiPass.getActiveStage() == 0 && multiPass.retainsOriginal) {
                multiPass.getOverrideBitmap(inputBitmap);
            }
        }
        int source = lastFrame < 0 ? inputTexture : frameTextures[lastFrame];
        int target = lastFrame == 0 ? 1 : 0;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferManager.getFrameBufferHandle());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                frameTextures[target], 0);
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        int program = getProgram(filter.getVertexShaderName(), filter.getFragmentShaderName());
        if (program != 0) {
            draw(program, source);
        }
        lastFrame = target;
    }

    private void draw(int program, int source) {
        GLES20.glUseProgram(program);
        if (texBuffer == null) {
            texBuffer = floatBuffer(TEXTURE_COORDINATES);
        }
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        enableAttribute(position, vertexBuffer);
        enableAttribute(coordinate, texBuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "imageSize"), renderWidth, renderHeight);

        filter.bindAdditionalTextures(program);
        int coordinate2 = GLES20.glGetAttribLocation(program, "inputTextureCoordinate2");
        enableAttribute(coordinate2, texBuffer);
        filter.bindAdditionalInputs(program);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        for (int attribute : new int[] { position, coordinate, coordinate2 }) {
            if (attribute != -1) {
                GLES20.glDisableVertexAttribArray(attribute);
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private static void enableAttribute(int attribute, FloatBuffer buffer) {
        if (attribute != -1) {
            buffer.position(0);
            GLES20.glVertexAttribPointer(attribute, 2, GLES20.GL_FLOAT, false, 0, buffer);
            GLES20.glEnableVertexAttribArray(attribute);
        }
    }

    /**
     * Links the pair of shaders once and keeps the program; 0 when a shader is missing or a link
     * fails.
     */
    private int getProgram(String vertexShaderName, String fragmentShaderName) {
        String key = vertexShaderName + "|" + fragmentShaderName;
        Integer cached = programs.get(key);
        if (cached != null) {
            return cached;
        }
        int vertexShader = shaderManager.getVertexShaderHandle(vertexShaderName);
        int fragmentShader = shaderManager.getFragmentShaderHandle(fragmentShaderName);
        if (vertexShader == 0 || fragmentShader == 0) {
            logger.error("Shader missing or not compiled: " + key);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            logger.error("Link failed for " + key + ": " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        programs.put(key, program);
        return program;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
