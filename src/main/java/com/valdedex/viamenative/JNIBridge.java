package com.valdedex.viamenative;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Used for loading Viame lib and having place to define native methods
 */
public class JNIBridge {

  // Loading Viame library
  static {
    try {
      // If the library is missing, the error is only logged. Any later call to the native methods
      // below then throws UnsatisfiedLinkError.
      System.loadLibrary("viame");
    } catch (UnsatisfiedLinkError e) {
      Log.e("Link error", "Unable to load Viame lib to apply filters");
    }
  }

  /**
   * Creates and textures buffers for OpenGl
   * 
   * @param width Width of texture
   * @param height Height of texture
   */
  public native static int createAndTextureBuffers(int width, int height);

  /**
   * Setups OpenGl to render frame buffer to texture
   */
  public native static int setupRenderToTexture();

  /**
   * Reads pixels from bound OpenGl texture and writes them to the bitmap.
   * 
   * @param pixels Target bitmap
   */
  public native static int glReadPixelsToBitmap(Bitmap pixels);
}
