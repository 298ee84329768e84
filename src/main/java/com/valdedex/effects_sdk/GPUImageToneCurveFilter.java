/*
 * Builds a 256×1 colour lookup bitmap from tone-curve control points and binds it as a second
 * texture for the tone-curve fragment shader. Control points come either per channel from the
 * first constructor or from an ACV file. getPreparedSplineCurve sorts and scales each list,
 * splineCurve samples a natural cubic spline through it using second derivatives from
 * secondDerivative, and the samples become per-value offsets. createToneCurveBitmap combines the
 * channel offsets and the composite offset into pixels, and bindAdditionalTextures builds that
 * bitmap lazily and uploads it on texture unit 1. destroy releases both the bitmap and the
 * texture.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class GPUImageToneCurveFilter extends GPUFilterDefinition {
	/**
	 * Control points per channel, given either in 0..1 or in 0..255 form. getPreparedSplineCurve
	 * sorts each list in place, and the composite list is applied after the per-channel curves.
	 */
	ArrayList<CGPoint> redControlPoints = new ArrayList<CGPoint>();
	ArrayList<CGPoint> greenControlPoints = new ArrayList<CGPoint>();
	ArrayList<CGPoint> blueControlPoints = new ArrayList<CGPoint>();
	ArrayList<CGPoint> rgbCompositeControlPoints = new ArrayList<CGPoint>();
	
	/**
	 * Cached lookup bitmap, built on the first bind and kept until destroy.
	 */
	private Bitmap toneCurveBitmap;
	/**
	 * GL handle of the uploaded lookup bitmap; 0 means no texture is loaded.
	 */
	private int toneCurveTexture;
	
	/**
	 * Channels 1, 2 and 3 select red, green and blue. The composite list stays empty here, so only
	 * per-channel offsets apply. The lists hold the caller's CGPoint objects, but later sorting
	 * reorders only this filter's lists.
	 */
	public GPUImageToneCurveFilter(int channel, ArrayList<CGPoint> points) {
		if (channel == 1) {
			redControlPoints.addAll(points);
		} else if (channel == 2) {
			greenControlPoints.addAll(points);		
		} else if (channel == 3) {
			blueControlPoints.addAll(points);
		} else { // any other channel applies to red, green and blue
			redControlPoints.addAll(points);
			greenControlPoints.addAll(points);
			blueControlPoints.addAll(points);
		}
	}
	
	/**
	 * Replaces all four lists with the curves read from the ACV file, so this constructor can also
	 * fill the composite curve.
	 */
	public GPUImageToneCurveFilter(String fileName, Context context) {
		GPUImageACVFile acvFile =  new GPUImageACVFile(fileName, context);
		this.redControlPoints = acvFile.getRedCurvePoints();
		this.greenControlPoints = acvFile.getGreenCurvePoints();
		this.blueControlPoints = acvFile.getBlueCurvePoints();
		this.rgbCompositeControlPoints = acvFile.getRgbCompositeCurvePoints();	
	}
	
	@Override
	public String getFragmentShaderName() {
		return "image_tone_curve_fragment_shader.glsl";	
	}

	@Override
	public void bindAdditionalTextures(int program) {
		// Each call rebuilds the texture: the bitmap is created once and cached, but the previous
		// texture is deleted and the bitmap is uploaded again. The sampler uniform is set to 1 to
		// match GL_TEXTURE1, and if the upload returns 0 nothing is bound.
		int toneCurveTextureUniformLocation = GLES20.glGetUniformLocation(program, "toneCurveTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		if (toneCurveBitmap == null) {
			toneCurveBitmap = createToneCurveBitmap();
		}
		if (toneCurveBitmap != null) {
			if (toneCurveTexture != 0) {
				TextureHandleManager.deleteTexture(toneCurveTexture);
				toneCurveTexture = 0;
			}
			toneCurveTexture = sTextureHandleManager.loadTexture(toneCurveBitmap, false);
			if (toneCurveTexture != 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTexture);
				GLES20.glUniform1i(toneCurveTextureUniformLocation, 1);
			}
		}				
	}

	@Override
	public void bindAdditionalInputs(int programHandle) {		
	}

	@Override
	public void destroy() {
		// Clearing the reference means a later bind would build the lookup bitmap again.
		if (toneCurveBitmap != null) {
			toneCurveBitmap.recycle();
			toneCurveBitmap = null;
		}
		
		if (toneCurveTexture != 0) {
			TextureHandleManager.deleteTexture(toneCurveTexture);
		}
		toneCurveTexture = 0;
	}

	/**
	 * Pixel x holds, for each channel, x plus that channel's offset at x, clamped to 0..255. The
	 * composite offset at that result is then added on top and clamped again. For x=100, a red
	 * offset of +20 and a composite offset of -30 at 120 give red 120, then 90.
	 */
	protected Bitmap createToneCurveBitmap() {
		// A channel with no points gets a null curve below, so its pixels keep the identity value
		// x.
		boolean hasRedControlPoints = redControlPoints.size() > 0 ? true : false;
		boolean hasGreenControlPoints = greenControlPoints.size() > 0 ? true : false;
		boolean hasBlueControlPoints = blueControlPoints.size() > 0 ? true : false;
		boolean hasRGBCompositeControlPoints = rgbCompositeControlPoints.size() > 0 ? true : false;
								
		ArrayList<Double> redCurve = null;
		ArrayList<Double> greenCurve = null;
		ArrayList<Double> blueCurve = null;
		ArrayList<Double> rgbCompositeCurve = null;
		
		if (hasRedControlPoints) {
			redCurve = getPreparedSplineCurve(redControlPoints);
		}
		
		if (hasGreenControlPoints) {
			greenCurve = getPreparedSplineCurve(greenControlPoints);
		}
		
		if (hasBlueControlPoints) {
			blueCurve = getPreparedSplineCurve(blueControlPoints);
		}		
		
		if (hasRGBCompositeControlPoints) {
			rgbCompositeCurve = getPreparedSplineCurve(rgbCompositeControlPoints);			
		}
        
        int currentCurveIndex = 0;
        
        // One pixel for each 8-bit input value, 0 to 255, in a single row.
        Bitmap bitmap = ImageUtils.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
        
        while (currentCurveIndex < 256) {
            int red = currentCurveIndex;
            int green = currentCurveIndex;
            int blue = currentCurveIndex;
            
            // The size check keeps the identity value for any x that the curve list does not
            // reach.
            if (redCurve != null && redCurve.size() > currentCurveIndex) {
                red = minMax((int)(currentCurveIndex + redCurve.get(currentCurveIndex)), 0, 255);
            }
            
            if (greenCurve != null && greenCurve.size() > currentCurveIndex) {
                green = minMax((int)(currentCurveIndex + greenCurve.get(currentCurveIndex)), 0, 255);
            }
            
            if (blueCurve != null && blueCurve.size() > currentCurveIndex) {
                blue = minMax((int)(currentCurveIndex + blueCurve.get(currentCurveIndex)), 0, 255);
            }
            
            if (rgbCompositeCurve != null && rgbCompositeCurve.size() > red) {
                red = minMax((int)(red + rgbCompositeCurve.get(red)), 0, 255);
            }

            if (rgbCompositeCurve != null && rgbCompositeCurve.size() > green) {
                green = minMax((int)(green + rgbCompositeCurve.get(green)), 0, 255);
            }
            
            if (rgbCompositeCurve != null && rgbCompositeCurve.size() > blue) {
                blue = minMax((int)(blue + rgbCompositeCurve.get(blue)), 0, 255);
            }
            
            // Every pixel is fully opaque.
            int alpha = 255;
            bitmap.setPixel(currentCurveIndex, 0, Color.argb(alpha, red, green, blue));
            currentCurveIndex++;
        }
        
        return bitmap;
	}

	/**
	 * Orders points by ascending x. Equal x compares as 0, and Collections.sort keeps such points
	 * in their original order.
	 */
	class CGPointComparator implements Comparator<CGPoint> {
		@Override
		public int compare(CGPoint o1, CGPoint o2) {
			return o1.x < o2.x ? -1 : o1.x > o2.x ? 1 : 0;
		}
	}
	
	/**
	 * Returns, for each sampled x, the offset y−x of the spline from the identity line, or null
	 * for a null or empty list. createToneCurveBitmap reads entry i as the offset for input value
	 * i.
	 */
	protected ArrayList<Double> getPreparedSplineCurve(ArrayList<CGPoint> points) {
		if (points != null && points.size() > 0) {
            // Sort the array.
            Collections.sort(points, new CGPointComparator());
            
            // Convert from (0, 1) to (0, 255).
            ArrayList<CGPoint> convertedPoints = new ArrayList<CGPoint>();
            
            for (int i = 0; i < points.size(); i++) {
                CGPoint point = points.get(i);            
                // Coordinates above 1.0 are taken as already in 0..255 and others are scaled, so
                // (0.5, 0.25) becomes (127.5, 63.75) and 1.0 becomes 255.
                double x = point.x > 1.0 ? point.x : point.x * 255.0;
                double y = point.y > 1.0 ? point.y : point.y * 255.0;
                CGPoint newPoint = new CGPoint(x, y);
                convertedPoints.add(newPoint);
            }
            
            ArrayList<CGPoint> splinedCurve = splineCurve(convertedPoints);        
            
            CGPoint firstSplinedCurvepoint = null;
            if (splinedCurve.size() > 0) {
            	firstSplinedCurvepoint = splinedCurve.get(0);
            }
            
            // Values below the first sampled x are padded with y 0, and their offsets then map
            // them to 0.
            if (firstSplinedCurvepoint != null && firstSplinedCurvepoint.x > 0) {
                // Each point is inserted at the front, so counting down still leaves x ascending.
                // A first x of 3 adds 2, 1, 0 and ends up as 0, 1, 2, 3.
                for (double i = firstSplinedCurvepoint.x - 1; i >= 0; i--) {
                    CGPoint newCGPoint = new CGPoint(i, 0);
                    splinedCurve.add(0, newCGPoint);
                }
            }
            
            CGPoint lastSplinedCurvePoint = null;
            // Trailing padding needs at least two samples. Values above the last x get y 255, so
            // they map to 255.
            if (splinedCurve.size() > 1) {
            	lastSplinedCurvePoint = splinedCurve.get(splinedCurve.size() - 1);
            }
            
            if (lastSplinedCurvePoint != null && lastSplinedCurvePoint.x < 255) {
                for (double i = lastSplinedCurvePoint.x + 1; i <= 255; i++) {
                    CGPoint newCGPoint = new CGPoint(i, 255);
                    splinedCurve.add(newCGPoint);
                }
            }
            
            // Generate an A-B curve.
            ArrayList<Double> preparedSplineCurve = new ArrayList<Double>();
            
            for (int i = 0; i < splinedCurve.size(); i++) {
                CGPoint newPoint = splinedCurve.get(i);                
                // The distance from (x, x) to (x, y) reduces to |y−x|, and the sign flip below
                // makes it exactly y−x: a sample (100, 120) gives +20, and (100, 70) gives −30.
                CGPoint origPoint = new CGPoint(newPoint.x, newPoint.x);             
                double distance = Math.sqrt(Math.pow((origPoint.x - newPoint.x), 2.0) + Math.pow((origPoint.y - newPoint.y), 2.0));
                
                if (origPoint.y > newPoint.y) {
                    distance = -distance;
                }
                                
                preparedSplineCurve.add(distance);
            }
            
            return preparedSplineCurve;
        }

        return null;
    }   
    
	/**
	 * Evaluates the natural cubic spline at each integer x from one point's x up to, but not
	 * including, the next point's x, and clamps y to 0..255. With points (0,0) and (255,255) every
	 * second derivative is 0, so x=51 gives t=0.2 and y=51.
	 */
	protected ArrayList<CGPoint> splineCurve(ArrayList<CGPoint> points) {
        ArrayList<Double> sdA = secondDerivative(points);

        int n = sdA.size();
        double [] sd = new double [n];
        
        for (int i = 0; i < n; i++) {
            sd[i] = sdA.get(i);
        }
        
        ArrayList<CGPoint> output = new ArrayList<CGPoint>();
        	        
        for (int i = 0; i < n - 1 ; i++) {        
        	CGPoint cur = points.get(i);
        	CGPoint next = points.get(i + 1);
            
            for (int x = (int)cur.x; x < next.x; x++) {
            	double t = (x - cur.x) / (next.x - cur.x);
                            
                double a = 1 - t;
                double b = t;
                double h = next.x - cur.x;
                // Linear interpolation between the two y values, plus a correction weighted by the
                // second derivatives at both ends.
                double y = a * cur.y + b * next.y + (h * h / 6) * ((a * a * a - a) * sd[i] + (b * b * b - b) * sd[i + 1]);
                
                if (y > 255.0) {
                	y = 255.0;
                } else if (y < 0.0) {
                	y = 0.0;
                }
            
                CGPoint newPoint = new CGPoint(x, y);
                output.add(newPoint);
            }
        }  
        
        // append the last control point, which the loop above stops short of
        if (points.size() > 0) {
        	output.add(points.get(points.size() -1));
        }
    
        return output;
    }
	
	/**
	 * Solves the tridiagonal system for the spline's second derivatives. Rows 0 and n−1 are fixed
	 * so that both end derivatives are 0. Column 0 holds the sub-diagonal, column 1 the diagonal
	 * and column 2 the super-diagonal. Returns null for fewer than two points.
	 */
	protected ArrayList<Double> secondDerivative(ArrayList<CGPoint> points) {
		int n = points.size();
		if ((n <= 0) || (n == 1)) {
			return null;
		}
		
	    double matrix[][] = new double [n][3];
	    double result[] = new double [n];
	    matrix[0][1] = 1;
	    // matrix[0][0] and matrix[0][2] are assumed to be 0
	    matrix[0][0] = 0;
	    matrix[0][2] = 0;
	    
	    for (int i = 1; i < n - 1 ; i++) {
	    	CGPoint P1 = points.get(i - 1);
	        CGPoint P2 = points.get(i);
	        CGPoint P3 = points.get(i + 1);
	        
	        matrix[i][0] = (P2.x - P1.x) / 6;
	        matrix[i][1] = (P3.x - P1.x) / 3;
	        matrix[i][2] = (P3.x - P2.x) / 6;
	        // Difference of the neighbouring slopes. Neighbouring x values must differ, because
	        // equal ones divide by zero and give an infinite or NaN entry.
	        result[i] = (P3.y - P2.y) / (P3.x - P2.x) - (P2.y - P1.y) / (P2.x - P1.x);
	    }

	    // result[0] and result[n-1] are assumed to be 0
	    result[0] = 0;
	    result[n - 1] = 0;
	    
	    matrix[n - 1][1] = 1;
	    // matrix[n-1][0] and matrix[n-1][2] are assumed to be 0
	    matrix[n - 1][0] = 0;
	    matrix[n - 1][2] = 0;
	    
	    // solving pass1 (up->down)
	    for (int i = 1; i < n; i++) {
	    	// Eliminates the sub-diagonal going downward. Row 0's diagonal is 1, so the first step
	    	// divides by 1.
	    	double k = matrix[i][0] / matrix[i - 1][1];
	    	matrix[i][1] = matrix[i][1] - k * matrix[i - 1][2];
	    	matrix[i][0] = 0;
	    	result[i] = result[i] - k * result[i - 1];
	    }
	    
	    // solving pass2 (down->up)
	    for (int i = n - 2; i >= 0; i--) {
	    	// Eliminates the super-diagonal going upward and leaves only the diagonal, so each
	    	// unknown is its result divided by its diagonal.
	    	double k = matrix[i][2] / matrix[i + 1][1];
	    	matrix[i][1] = matrix[i][1] - k * matrix[i + 1][0];
	    	matrix[i][2] = 0;
	    	result[i] = result[i] - k * result[i + 1];
	    }
	    
	    double[] y2 = new double[n];
	    for (int i = 0; i < n; i++) {
	    	y2[i] = result[i] / matrix[i][1];
	    }
	    
	    ArrayList<Double> output = new ArrayList<Double>();
	    
	    for (int i = 0; i < n; i++) {
	    	output.add(y2[i]);
	    }
	    
	    return output;
	}
}
