package com.valdedex.effects_sdk;

/**
 * Filters with a centre point, in texture coordinates (0..1).
 */
interface CenteredFilter {
    void setCenter(double x, double y);
}
