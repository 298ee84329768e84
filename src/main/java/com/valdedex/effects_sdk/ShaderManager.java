/*
 * Compiles GLSL shaders whose source is read by name through ResourceFileManager. The resulting GL
 * handles are cached by name in two static maps, one for vertex shaders and one for fragment
 * shaders, which every instance shares. The two getters return the cached handle, or read, compile
 * and store a new one; a result of 0 means no usable shader. deleteShaders frees every cached
 * shader object and then empties both maps. The GL calls need a current GL context on the calling
 * thread.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("InlinedApi")
class ShaderManager {

    protected Context context;
    protected ResourceFileManager assetFileManager;

    /**
     * Static, so handles outlive any single ShaderManager; they name objects only in the GL
     * context that created them.
     */
    private static HashMap<String, Integer> vertexShaders = new HashMap<String, Integer>();
    private static HashMap<String, Integer> fragmentShaders = new HashMap<String, Integer>();

    public ShaderManager(Context context, ResourceFileManager assetFileManager) {
        this.context = context;
        this.assetFileManager = assetFileManager;
    }

    /**
     * Forgets the cached names without calling glDeleteShader, so later lookups read and compile
     * the source again.
     */
    public void resetShaderCache() {

        vertexShaders.clear();
        fragmentShaders.clear();
    }

    public void deleteShaders() {

        Iterator<Integer> vertexShaderIt = vertexShaders.values().iterator();
        while (vertexShaderIt.hasNext()) {
            Integer shader = vertexShaderIt.next();
            GLES20.glDeleteShader(shader);
        }

        Iterator<Integer> fragmentShaderIt = fragmentShaders.values().iterator();
        while (fragmentShaderIt.hasNext()) {
            Integer shader = fragmentShaderIt.next();
            GLES20.glDeleteShader(shader);
        }

        // Emptying the maps after deletion keeps the getters from handing out handles of deleted
        // shaders.
        resetShaderCache();
    }

    private String getShaderSource(String fragmentShaderName) {

        return assetFileManager.readString(fragmentShaderName);
    }

    public int getFragmentShaderHandle(String fragmentSourceName) {

        int shaderHandle = 0;
        // A name whose compile failed is cached as 0, so it returns 0 again without recompiling.
        if (fragmentShaders.containsKey(fragmentSourceName)) {

            shaderHandle = fragmentShaders.get(fragmentSourceName);

        } else {

            String source = getShaderSource(fragmentSourceName);
            // Missing or empty source returns 0 and caches nothing, so the next call reads the
            // resource again.
            if (source != null && source.length() != 0) {
                shaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, source);
                fragmentShaders.put(fragmentSourceName, shaderHandle);
            }

        }

        return shaderHandle;
    }

    public int getVertexShaderHandle(String shaderSourceName) {

        int shaderHandle = 0;
        if (vertexShaders.containsKey(shaderSourceName)) {

            shaderHandle = vertexShaders.get(shaderSourceName);

        } else {

            String source = getShaderSource(shaderSourceName);
            if (source != null && source.length() != 0) {
                shaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, source);
                vertexShaders.put(shaderSourceName, shaderHandle);
            }

        }

        return shaderHandle;

    }

    protected int compileShader(int type, String source) {

        // glCreateShader returns 0 when it cannot create a shader object; that 0 is returned
        // unchanged.
        int shaderHandle = GLES20.glCreateShader(type);
        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, source);
            GLES20.glCompileShader(shaderHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // A status of 0 means compilation failed. The object is deleted and 0 is returned, so
            // callers see one failure value.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }

            // Only hints that the compiler's resources may be freed; later compiles still work.
            GLES20.glReleaseShaderCompiler();
        }

        return shaderHandle;
    }

}
