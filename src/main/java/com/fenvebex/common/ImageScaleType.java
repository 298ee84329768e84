/*
 * Five named image scaling choices, with no fields or behaviour.
 */
package com.fenvebex.common;

/**
 * Enum ImageScaleType
 *
 */
public enum ImageScaleType {
	NONE,
	IN_SAMPLE_POWER_OF_2,

	IN_SAMPLE_INT,

	EXACTLY,

	EXACTLY_STRETCHED(),
}
