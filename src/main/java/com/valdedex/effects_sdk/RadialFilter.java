package com.valdedex.effects_sdk;

/**
 * Filters with a radius, in texture coordinates.
 */
interface RadialFilter {
    void setRadius(float radius);
}
