package com.valdedex.effects_sdk;

/**
 * Filters with a turning angle the slider sets.
 */
interface AngleFilter {
    void setAngle(float angle);
}
