package com.valdedex.effects_sdk;

/**
 * Hears each move of a DragImage, in pixels.
 */
interface MoveImageListener {
    void onMove(int dx, int dy);
}
