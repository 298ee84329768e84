package com.valdedex.effects_sdk;

/**
 * Listener type a DragImage keeps for its scaling; DragImage only stores it.
 */
interface ScaleImageListener {
}
