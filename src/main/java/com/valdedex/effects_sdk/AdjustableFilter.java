package com.valdedex.effects_sdk;

/**
 * Filters with one generic adjustment value.
 */
interface AdjustableFilter {
    void setAdjustment(float adjustment);
}
