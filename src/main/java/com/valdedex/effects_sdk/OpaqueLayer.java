package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * Non-movable, non-scalable, non-rotatable layer that dims the area around the crop square with
 * semi-transparent black.
 */
class OpaqueLayer extends DragImage {
	protected Paint transParentPaint;
	


	protected CropSquare cropSquare;
 
	public OpaqueLayer(Context context) {
	        super(context);
	        init();
	    }
	 
	    public OpaqueLayer(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init();
	    }
	 
	    public OpaqueLayer(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init();
	    }
	    
	    @Override
	    protected void init() {
	    	// Alpha 0x80 out of 0xFF, about half opaque.
	    	int transparentColor = Color.parseColor("#80000000");
	    	
		transParentPaint = new Paint();
		transParentPaint.setColor(transparentColor);	//to create semi-transparent background
		
		setMovable(false);
		setScalable(false);
		setRotatable(false);
	    }
	    
	    /***
	     * sets the square that is cut out of this layer when drawing
	     * @param cropSquare the crop square, may be null
	     */
	    public void setCropSquare(CropSquare cropSquare){
	    	this.cropSquare = cropSquare;
	    }
    @Override 
    protected void onDraw(Canvas canvas) {
              
    
    	// save and restore keep the crop clip from affecting anything drawn after this view.
    	canvas.save();
    	
    	if(cropSquare != null){
    		// cut the crop square out of the canvas before drawing the overlay
    		cropSquare.clipSquare(canvas);
    	}
       RectF rect = new RectF(left, top, left +  width, top +  height);
 
       canvas.drawRect(rect, transParentPaint);
 
       canvas.restore();
    }
}
