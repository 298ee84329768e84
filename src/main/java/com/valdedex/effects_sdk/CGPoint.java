/*
 * A mutable 2D point with setters that clamp a value into a range, plus export as a float pair.
 */
package com.valdedex.effects_sdk;

class CGPoint {
	public double x, y;

	public CGPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	private float clamp(double minimum, double incomingNumber, double maximum) {
		// The bounds may come in either order. For example, clamp(5, 9, 1) swaps them to 1..5 and
		// returns 5. The result is a float, so the stored double loses precision.
		if (minimum > maximum) {
			double temp = minimum;
			minimum = maximum;
			maximum = temp;
		}
		return (float) Math.min(maximum, Math.max(minimum, incomingNumber));
	}

	public void setClampedX(double lowerBound, double value, double upperBound) {
		x = clamp(lowerBound, value, upperBound);
	}

	public void setClampedY(double lowerBound, double value, double upperBound) {
		y = clamp(lowerBound, value, upperBound);
	}

	public float[] toArray() {
		return new float[] { (float) x, (float) y };
	}
}
