package com.valdedex.effects_sdk;

/**
 * Options built for each action of an ImageFilter. renderFinalOutputBitmap is true on the action
 * whose result is the filter's final image.
 */
class RendererOptions {
    public boolean renderFinalOutputBitmap;
}
