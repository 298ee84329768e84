package com.valdedex.effects_sdk;

/**
 * Filters with a strength the slider sets.
 */
interface ScaleFilter {
    void setScale(float scale);
}
