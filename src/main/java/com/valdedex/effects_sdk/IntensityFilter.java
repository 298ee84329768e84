package com.valdedex.effects_sdk;

/**
 * Filters with an intensity the slider sets.
 */
interface IntensityFilter {
    void setIntensity(float intensity);
}
