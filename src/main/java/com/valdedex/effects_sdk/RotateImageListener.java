package com.valdedex.effects_sdk;

/**
 * Listener type a DragImage keeps for its rotations; DragImage only stores it.
 */
interface RotateImageListener {
}
