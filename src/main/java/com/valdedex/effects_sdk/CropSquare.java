/*
 * Lets the user resize a crop rectangle over an image by dragging its corners, and draws the
 * rectangle's grid, border and handles. The parent DragLayout sends touch events to onTouch. There
 * a down press near a corner stores that corner in hitPoint, and each later move resizes from it
 * under the current SCALE_TYPE rule. Every candidate rectangle passes through isValid, which keeps
 * it at least minWidth by minHeight and inside boundingRect. reScale, reSize and forcePosition set
 * the rectangle directly, and onDraw and clipSquare read the same left, top, width and height
 * fields. setBoundingRect has to run before touch handling starts, because isValid dereferences
 * that rectangle.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Takes the position fields left, top, width and height, the minimum sizes and hitRect from
 * DragImage. init turns off the inherited rotation, scaling and border, so resizing happens only
 * through onTouch.
 */
class CropSquare extends DragImage implements View.OnTouchListener
{
	/**
	 * When true, onDraw also outlines the exact rectangle in red, separate from the border lines,
	 * which are drawn inset by half a handle size.
	 */
	protected static boolean debugging = false;
	public static final int EDGE_CLOSENESS = 2;
	/**
	 * Fallback corner size used wherever top_left_size is zero, that is until setTopLeftIcon
	 * supplies a drawable with a nonzero intrinsic width.
	 */
	public static final int CIRCLE_RADIUS = 20;
	
	protected Paint mWhiteBorderPaint;
	protected Paint mWhiteLinePaint;
	protected Paint mRedLinePaint;
	/**
	 * Optional corner handles. When one is null, onDraw draws a white circle at that corner
	 * instead.
	 */
	protected Drawable top_left_icon;
	protected Drawable top_right_icon;
	protected Drawable bottom_left_icon;
	protected Drawable bottom_right_icon;
	/**
	 * Each size is the icon's intrinsic width, so the handles are treated as square. Only
	 * top_left_size feeds the touch radius, getCornerSize and clipSquare.
	 */
	protected int top_left_size;
	protected int top_right_size;
	protected int bottom_left_size;
	protected int bottom_right_size;
	/**
	 * Position of the previous event, so each move applies only the change since the last event
	 * rather than since the press.
	 */
	protected float mLastTouchX;
	protected float mLastTouchY;
	/**
	 * Reused on every touch event to hold the square hit area around each corner, so no objects
	 * are allocated per event.
	 */
	protected RectF topLeftCircle = new RectF();
	protected RectF topRightCircle = new RectF();
	protected RectF bottomRightCircle = new RectF();
	protected RectF bottomLeftCircle = new RectF();
	/**
	 * Corner grabbed by the last down press. It stays set after the finger lifts and is cleared
	 * only by the next down press.
	 */
	protected CORNER hitPoint = CORNER.NONE;
	
	/**
	 * Area the crop rectangle must stay inside. isValid, isValidPosition and the ORIGINAL snapping
	 * all dereference it, so it must be set before touches are handled.
	 */
	protected RectF boundingRect;
	
	/**
	 * Size last passed to setDragWidth and setDragHeight. Both stay zero until those run, and the
	 * reScale overloads derive the crop size from them.
	 */
	private int original_width;
	private int original_height;
	
	/**
	 * Resize rule that onTouch applies. The ratio and scale numbers live on the enum constant
	 * itself, so every holder of the same constant shares them.
	 */
	protected CropSquare.SCALE_TYPE scale_type = CropSquare.SCALE_TYPE.CUSTOM;

    public CropSquare(Context context)
    {
        super(context);
        init();
    }

    public CropSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropSquare(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Runs from every constructor after the superclass constructor. The border paint is twice as
     * thick as the grid and circle paint, and the red paint is used only when debugging is on.
     */
    @Override
    protected void init()
    {
    	super.init();
    	
		mWhiteBorderPaint = new Paint();
		mWhiteBorderPaint.setColor(Color.WHITE);
		mWhiteBorderPaint.setStrokeWidth(2);
		mWhiteLinePaint = new Paint();
		mWhiteLinePaint.setColor(Color.WHITE);
		mWhiteLinePaint.setStrokeWidth(1);
		mRedLinePaint = new Paint();
		mRedLinePaint.setColor(Color.RED);
		mRedLinePaint.setStrokeWidth(1);
		
		rotatable = false;
		scalable = false;
		showBorder = false;
		
		// Both minimums are what isValid enforces and what onTouch compares against when it
		// decides to halve the grab area.
		minWidth = 136;
		minHeight = 136;
    }
    
    public void setBottomLeftIcon(Drawable icon)
    {
    	bottom_left_icon = icon;
    	bottom_left_size = bottom_left_icon.getIntrinsicWidth();
    }

    public void setBottomRightIcon(Drawable icon)
    {
    	bottom_right_icon = icon;
    	bottom_right_size = bottom_right_icon.getIntrinsicWidth();
    }

    public void setTopLeftIcon(Drawable icon)
    {
    	top_left_icon = icon;
    	// This size also sets the touch radius and getCornerSize. A drawable without an intrinsic
    	// width, for which getIntrinsicWidth returns -1, would count as a nonzero size here.
    	top_left_size = top_left_icon.getIntrinsicWidth();
    }

    public void setTopRightIcon(Drawable icon)
    {
    	top_right_icon = icon;
    	top_right_size = top_right_icon.getIntrinsicWidth();
    }
    
    /**
     * Fits a ratio_width:ratio_height box into the recorded original size, clamps it to the image
     * size and centres it in total_width by total_height. The longer ratio side takes the full
     * original length, and the other side is found by integer division before multiplying. For
     * original_width 1000 and 16:9 that gives 1000 / 16 = 62, times 9 = 558. Equal ratio sides
     * take the height branch.
     */
    public void reScale(CropSquare.SCALE_TYPE type, int total_width, int total_height, int img_width, int img_height, int ratio_width, int ratio_height)
    {
    	scale_type = type;
    	// Stored on the enum constant, so the RATIO branches of onTouch keep resizing at this
    	// ratio afterwards.
    	scale_type.width = ratio_width;
    	scale_type.height = ratio_height;
    	float ratio = (float) ratio_width / ratio_height;
    	scale_type.scale = ratio;
    	int right, bottom;
    	
    	if(ratio_width > ratio_height)
    	{
    		right = original_width;
    		bottom = (original_width / ratio_width) * ratio_height;
    	}
    	else
    	{
    		bottom = original_height;
    		right = (original_height / ratio_height) * ratio_width;
    	}
    	
    	width = Math.min(img_width, right);
    	height = Math.min(img_height, bottom);
    	int size = getCornerSize();
    	// Centres the box, but never lets it start more than half a corner size left of or above
    	// the origin. With total_width 1080, width 1200 and corner size 20, (1080 - 1200) / 2 =
    	// -60 is raised to -10.
    	left = Math.max(-size / 2, (total_width - width) / 2);
    	top = Math.max(-size / 2, (total_height - height) / 2);
    	
    	// Redraws both this view and its parent. The parent is cast to DragLayout, so it must be
    	// one.
    	invalidate();
		((DragLayout)parent).invalidate();
    }
    
    /**
     * Centres the same way, but first scales the recorded original size by ratio, truncating to
     * whole pixels, and then clamps it to the image size. The ratio is kept as the scale that the
     * ORIGINAL branches of onTouch use.
     */
    public void reScale(CropSquare.SCALE_TYPE type, int total_width, int total_height, int img_width, int img_height, float ratio)
    {
    	scale_type = type;
    	scale_type.scale = ratio;
    	int right = (int) (original_width * ratio);
    	int bottom = (int) (original_height * ratio);
    	
    	width = Math.min(img_width, right);
    	height = Math.min(img_height, bottom);
    	int size = getCornerSize();
    	left = Math.max(-size / 2, (total_width - width) / 2);
    	top = Math.max(-size / 2, (total_height - height) / 2);
    	
    	invalidate();
		((DragLayout)parent).invalidate();
    }
    
    /**
     * Uses the image size directly as the crop size, without clamping, and centres it like
     * reScale. The numbers stored on the scale type are left as they were.
     */
    public void reSize(CropSquare.SCALE_TYPE type, int total_width, int total_height, int img_width, int img_height)
    {
    	scale_type = type;
    	width = img_width;
    	height = img_height;
    	
    	int size = getCornerSize();
    	left = Math.max(-size / 2, (total_width - width) / 2);
    	top = Math.max(-size / 2, (total_height - height) / 2);
    	
    	invalidate();
		((DragLayout)parent).invalidate();
    }
    
    /**
     * Sets position and size exactly and bypasses isValid, so the caller must keep the rectangle
     * within boundingRect and the minimum sizes.
     */
    public void forcePosition(int dx, int dy, int dw, int dh)
    {
    	width = dw;
    	height = dh;
		left = dx;
		top = dy;
		
		invalidate();
		((DragLayout)parent).invalidate();
    }
    
    public CropSquare.SCALE_TYPE getScaleType()
    {
    	return scale_type;
    }
    
    public void setScaleType(CropSquare.SCALE_TYPE type)
    {
    	scale_type = type;
    }
    
    /**
     * Writes onto the current enum constant rather than onto the view, so it changes ORIGINAL
     * resizing for every view holding that constant.
     */
    @Override
    public void setScale(float value)
    {
    	scale_type.scale = value;
    }
    
    public void setBoundingRect(RectF rect)
    {
    	boundingRect = rect;
    }
    
    @Override
    public void setDragWidth(int width)
    {
    	super.setDragWidth(width);
    	// Besides passing the width on, records it as the base size that reScale works from.
    	original_width = width;
    }

    @Override
    public void setDragHeight(int height)
    {
    	super.setDragHeight(height);
    	// Records the height as the base size for reScale, just as setDragWidth does for the
    	// width.
    	original_height = height;
    }
    
    @Override
    public void setParentView(Parent parentView)
    {    	
    	super.setParentView(parentView);
    	
		// Registers this view as the layout's touch listener, which is how corner presses reach
		// onTouch.
		if(parentView instanceof DragLayout)
		{
			((DragLayout)parentView).setTouchListener(this);
		}
    }
    
    /**
     * Rebuilds the four corner hit areas on each event from the current rectangle. It picks a
     * corner on the down press, and on each move resizes from that corner using the rounded
     * movement since the previous event. Returning true claims the event. Up, cancel and unknown
     * actions return false.
     */
    @Override
    @SuppressLint("InlinedApi")
	public boolean onTouch(View view, MotionEvent event)
    {
    	// first get the touch areas around the corners of the crop square
		int right = left + width;
		int bottom = top + height;
		
		// The hit area reaches twice the corner size from each corner in every direction. With no
		// icon, each corner therefore accepts presses in an 80 by 80 square. At or below a minimum
		// size the area is halved to 40 by 40, so a small rectangle gets smaller grab areas.
		int circle_radius = top_left_size != 0 ? top_left_size * 2 : CIRCLE_RADIUS * 2;
		
		if(width <= minWidth || height <= minHeight)
		{
			circle_radius /= 2;
		}
		
		topLeftCircle.set(left - circle_radius, top - circle_radius, left + circle_radius, top + circle_radius);
		topRightCircle.set(right - circle_radius, top - circle_radius, right + circle_radius, top + circle_radius);
		bottomRightCircle.set(right - circle_radius, bottom - circle_radius, right + circle_radius, bottom + circle_radius);
		bottomLeftCircle.set(left - circle_radius, bottom - circle_radius, left + circle_radius, bottom + circle_radius);
		
	    int action = event.getAction();
	    // Masking drops the pointer index bits, so multi-touch events still compare correctly
	    // against the plain action constants.
	    switch (action & MotionEvent.ACTION_MASK) {

	        case MotionEvent.ACTION_DOWN: {

	            // Remember where we started (for dragging)
	            float x = event.getX();
	            float y = event.getY();
	            // Cleared first, so a press outside all four areas leaves no corner selected and
	            // later moves return false.
	            hitPoint = CORNER.NONE;
	            mLastTouchX = x;
	            mLastTouchY = y;
	            
	            // Find which corner was hit
	            if(topLeftCircle.contains(x, y))
				{
					hitPoint = CORNER.TOP_LEFT;
					return true;
				}
				else if(topRightCircle.contains(x, y))
				{
					hitPoint = CORNER.TOP_RIGHT;
					return true;
				}
				else if(bottomRightCircle.contains(x, y))
				{
					hitPoint = CORNER.BOTTOM_RIGHT;
					return true;
				}
				else if(bottomLeftCircle.contains(x, y))
				{
					hitPoint = CORNER.BOTTOM_LEFT;
					return true;
				}
	            // The press is not near any corner and is left unconsumed.
	            return false;
	        }
	        
	        // Breaks to the code after the switch, which clears the stored position and returns
	        // false. hitPoint keeps its value until the next press.
	        case MotionEvent.ACTION_UP:
	        	break;
	        
		    case MotionEvent.ACTION_MOVE: {

			      float x = event.getX();
			      float y = event.getY();
			      
			      // Calculate the distance moved
			      float dx = x - mLastTouchX;
			      float dy = y - mLastTouchY;
	
			      // Remember this touch position for the next move event
			      mLastTouchX = x;
			      mLastTouchY = y;
			      
			      // Rounded to whole pixels because the rectangle fields are ints. Sub-pixel
			      // movement rounds to zero and is dropped, because the stored position has
			      // already moved on.
			      int y_i = Math.round(dy);
			      int x_i = Math.round(dx);
			      
			      switch(hitPoint)
			      {
			      	case NONE:
			      		return false;
			      	case TOP_LEFT:
			      	{
			      		switch(scale_type)
					    {
					      	case SQUARE:
				      		{
				      			// move both sides by the larger of the two distances
								int d_i = Math.max(Math.abs(x_i), Math.abs(y_i));
								
								// up left is negative value of both
								if(x_i == 0)
									return true;
								else if(x_i > 0)
								{
									x_i = d_i;
									y_i = d_i;
								}
								else
								{
									x_i = -d_i;
									y_i = -d_i;
								}
								
								// Both sides change by the same d_i, so an existing square stays
								// square. For example, x_i = -3 and y_i = 5 give d_i = 5; since x
								// is negative, the corner moves 5 up and 5 left and the square
								// grows by 5. A move with no horizontal part returns earlier and
								// changes nothing.
								if(isValid(left + x_i, top + y_i, width - x_i, height - y_i))
								{
									left += x_i;
									top += y_i;
									width -= x_i;
									height -= y_i;
								}
				      			break;
				      		}
				      		case RATIO:
				      		{
				      			// choose the larger of the two that move, use the scale type to adjust the other value
								if(Math.abs(x_i) > Math.abs(y_i))
								{
									// adjusting the x and top
									int temp_width = Math.max(minWidth, width - x_i);
									// Integer division comes first, so the height is a multiple of
									// the ratio height. With ratio 4:3 and a new width of 410, 410
									// / 4 = 102, times 3 = 306.
									int temp_height = (temp_width / scale_type.width) * scale_type.height;
									// Keeps the bottom edge fixed while the height changes, so
									// only the top-left corner appears to move.
									int temp_top = top + height - temp_height;
									if(isValid(left + x_i, temp_top, width - x_i, temp_height))
									{
										left += x_i;
										width -= x_i;
										width = Math.max(minWidth, width);
										int old_height = height;
										height = (width / scale_type.width) * scale_type.height;
										// Shifts top by the height change so the bottom edge stays
										// where it was.
										top += old_height - height;
									}
								}
								else
								{
									// adjusting the y and left
									int temp_height = Math.max(minHeight, height - y_i);
									int temp_width = (temp_height / scale_type.height) * scale_type.width;
									// The right edge stays fixed, so the new left is wherever the
									// derived width has to start to end at the old right.
									int temp_left = left + width - temp_width;
									if(isValid(temp_left, top + y_i, temp_width, height - y_i))
									{
										top += y_i;
										height -= y_i;
										height = Math.max(minHeight, height);
										int old_width = width;
										width = (height / scale_type.height) * scale_type.width;
										left += old_width - width;
									}
								}
								break;
				      		}
			      			// Holds the width-to-height proportion given by scale. Height becomes
			      			// width / scale and width becomes height * scale, each truncated to an
			      			// int, so scale 1.5 with width 300 gives height 200.
			      			case ORIGINAL:
			      			{
			      				// wide shapes follow the x movement, tall shapes the y movement
			      				if(scale_type.scale > 1)
			      				{
				      				// adjusting the x and top
									int temp_height = (int) ((width - x_i) / scale_type.scale);
									int temp_top = top + height - temp_height;
									if(isValid(left + x_i, temp_top, width - x_i, temp_height))
									{
										left += x_i;
										width -= x_i;
										width = Math.max(minWidth, width);
										int old_height = height;
										height = (int) (width / scale_type.scale);
										top += old_height - height;
									}
			      				}
			      				else
			      				{
			      					// adjusting the y and left
									int temp_width = (int) ((height - y_i) * scale_type.scale);
									int temp_left = left + width - temp_width;
									if(isValid(temp_left, top + y_i, temp_width, height - y_i))
									{
										top += y_i;
										height -= y_i;
										height = Math.max(minHeight, height);
										int old_width = width;
										width = (int) (height * scale_type.scale);
										left += old_width - width;
									}
			      				}
			      				
			      				// snap to the bounding rectangle when close to its size
		      					int size = getCornerSize();
		      					
		      					// Snaps to boundingRect once both sides are within size / 2 + 2 of
		      					// it. With the default corner size 20, any difference below 12
		      					// pixels counts, so a drag that nearly fills the area ends up
		      					// filling it exactly.
		      					if(Math.abs(width - boundingRect.width()) < size / 2 + 2 && Math.abs(height - boundingRect.height()) < size / 2 + 2)
		      					{
		      						left = (int) boundingRect.left;
		      						top = (int) boundingRect.top;
		      						width = (int) boundingRect.width();
		      						height = (int) boundingRect.height();
		      					}
			      				break;
			      			}
				      		case CUSTOM:
				      		{
				      			// Free resizing: the top-left corner follows the finger exactly
				      			// while the right and bottom edges stay fixed, as long as the
				      			// result passes isValid.
				      			if(isValid(left + x_i, top + y_i, width - x_i, height - y_i))
								{
									left += x_i;
									top += y_i;
									width -= x_i;
									height -= y_i;
								}
				      			break;
				      		}
			      		}
			      		
			      		// A redraw is requested even when isValid rejected the move and nothing
			      		// changed.
			      		invalidate();
						((DragLayout)parent).invalidate();
			      		
			      		return true;
			      	}
			      	case TOP_RIGHT:
			      	{
			      		switch(scale_type)
					    {
					      case SQUARE:
				      		{
				      			// move both sides by the larger of the two distances
								int d_i = Math.max(Math.abs(x_i), Math.abs(y_i));
								
								// up right is negative dy and positive dx
								if(x_i == 0)
									return true;
								else if(x_i > 0)
								{
									x_i = d_i;
									y_i = -d_i;
								}
								else
								{
									x_i = -d_i;
									y_i = d_i;
								}
								
								// Rightward movement grows the square: x_i = d_i widens it and y_i
								// = -d_i raises the top, while left stays fixed.
								if(isValid(left, top + y_i, width + x_i, height - y_i))
								{
									width += x_i;
									top += y_i;
									height -= y_i;
								}
				      			break;
				      		}
				      		case RATIO:
				      		{
				      			// choose the larger of the two that move, use the scale type to adjust the other value
								if(Math.abs(x_i) > Math.abs(y_i))
								{
									// adjusting the x and top
									int temp_width = Math.max(minWidth, width + x_i);
									int temp_height = (temp_width / scale_type.width) * scale_type.height;
									int temp_top = top + height - temp_height;
									// The bottom edge stays fixed, so the derived height is added
									// or removed above it.
									if(isValid(left, temp_top, width + x_i, temp_height))
									{
										width += x_i;
										width = Math.max(minWidth, width);
										int old_height = height;
										height = (width / scale_type.width) * scale_type.height;
										top += old_height - height;
									}
								}
								else
								{
									// adjusting the y and width
									int temp_height = Math.max(minHeight, height - y_i);
									int temp_width = (temp_height / scale_type.height) * scale_type.width;
									// Left stays fixed here and only the width is derived, so the
									// rectangle grows or shrinks towards the right.
									if(isValid(left, top + y_i, temp_width, height - y_i))
									{
										top += y_i;
										height -= y_i;
										height = Math.max(minHeight, height);
										width = (height / scale_type.height) * scale_type.width;
									}
								}
								break;
				      		}
				      		case ORIGINAL:
			      			{
			      				// wide shapes follow the x movement, tall shapes the y movement
			      				if(scale_type.scale > 1)
			      				{
				      				// adjusting the x and top
									int temp_height = (int) ((width + x_i) / scale_type.scale);
									int temp_top = top + height - temp_height;
									if(isValid(left, temp_top, width + x_i, temp_height))
									{
										width += x_i;
										width = Math.max(minWidth, width);
										int old_height = height;
										height = (int) (width / scale_type.scale);
										top += old_height - height;
									}
			      				}
			      				else
			      				{
			      					// adjusting the y and width
									int temp_width = (int) ((height - y_i) * scale_type.scale);
									if(isValid(left, top + y_i, temp_width, height - y_i))
									{
										top += y_i;
										height -= y_i;
										height = Math.max(minHeight, height);
										width = (int) (height * scale_type.scale);
									}
			      				}
			      				
			      				// snap to the bounding rectangle when close to its size
		      					int size = getCornerSize();
		      					
		      					if(Math.abs(width - boundingRect.width()) < size / 2 + 2 && Math.abs(height - boundingRect.height()) < size / 2 + 2)
		      					{
		      						left = (int) boundingRect.left;
		      						top = (int) boundingRect.top;
		      						width = (int) boundingRect.width();
		      						height = (int) boundingRect.height();
		      					}
			      				break;
			      			}
				      		case CUSTOM:
				      		{
				      			if(isValid(left, top + y_i, width + x_i, height - y_i))
								{
									width += x_i;
									top += y_i;
									height -= y_i;
								}
				      			break;
				      		}
			      		}
			      		
			      		invalidate();
						((DragLayout)parent).invalidate();
			      		
			      		return true;
			      	}
			      	case BOTTOM_RIGHT:
			      	{
			      		switch(scale_type)
					    {
					      	case SQUARE:
				      		{
				      			// move both sides by the larger of the two distances
								int d_i;
								int sign;
								
								// Unlike the other corners, the sign comes from whichever axis
								// moved more, so a mostly vertical drag also resizes; ties use y.
								// With no movement d_i is 0 and nothing changes.
								if(Math.abs(x_i) > Math.abs(y_i))
								{
									d_i = Math.abs(x_i);
									sign = x_i > 0 ? 1 : -1;
								}
								else
								{
									d_i = Math.abs(y_i);
									sign = y_i > 0 ? 1 : -1;
								}
								x_i = sign * d_i;
								// The same amount is applied on both axes, while top and left stay
								// fixed.
								y_i = x_i;
								
								// down right is positive value of both
								if(isValid(left, top, width + x_i, height + y_i))
								{
									width += x_i;
									height += y_i;
								}
				      			break;
				      		}
				      		// Left and top never move at this corner, so only the width and height
				      		// are derived and validated.
				      		case RATIO:
				      		{
				      			// choose the larger of the two that moves, and adjust the other to fit the scale
								if(Math.abs(x_i) > Math.abs(y_i))
								{
									// adjusting the x and bottom
									int temp_width = Math.max(minWidth, width + x_i);
									int temp_height = (temp_width / scale_type.width) * scale_type.height;
									if(isValid(left, top, width + x_i, temp_height))
									{
										width += x_i;
										width = Math.max(minWidth, width);
										height = (width / scale_type.width) * scale_type.height;
									}
								}
								else
								{
									// adjusting the y and right
									int temp_height = Math.max(minHeight, height + y_i);
									int temp_width = (temp_height / scale_type.height) * scale_type.width;
									if(isValid(left, top, temp_width, height + y_i))
									{
										height += y_i;
										height = Math.max(minHeight, height);
										width = (height / scale_type.height) * scale_type.width;
									}
								}
				      			break;
				      		}
				      		case ORIGINAL:
			      			{
			      				// wide shapes follow the x movement, tall shapes the y movement
			      				if(scale_type.scale > 1)
			      				{
				      				// adjusting the x and bottom
									int temp_height = (int) ((width + x_i) / scale_type.scale);
									if(isValid(left, top, width + x_i, temp_height))
									{
										width += x_i;
										width = Math.max(minWidth, width);
										height = (int) (width / scale_type.scale);
									}
			      				}
			      				else
			      				{
			      					// adjusting the y and right
									int temp_width = (int) ((height + y_i) * scale_type.scale);
									if(isValid(left, top, temp_width, height + y_i))
									{
										height += y_i;
										height = Math.max(minHeight, height);
										width = (int) (height * scale_type.scale);
									}
			      				}
			      				
			      				// snap to the bounding rectangle when close to its size
		      					int size = getCornerSize();
		      					
		      					if(Math.abs(width - boundingRect.width()) < size / 2 + 2 && Math.abs(height - boundingRect.height()) < size / 2 + 2)
		      					{
		      						left = (int) boundingRect.left;
		      						top = (int) boundingRect.top;
		      						width = (int) boundingRect.width();
		      						height = (int) boundingRect.height();
		      					}
			      				break;
			      			}
				      		case CUSTOM:
				      		{
				      			if(isValid(left, top, width + x_i, height + y_i))
								{
									width += x_i;
									height += y_i;
								}
				      			break;
				      		}
			      		}
			      		
			      		invalidate();
						((DragLayout)parent).invalidate();
			      		
			      		return true;
			      	}
			      	case BOTTOM_LEFT:
			      	{
			      		switch(scale_type)
					    {
					      case SQUARE:
				      		{
				      			// move both sides by the larger of the two distances
								int d_i = Math.max(Math.abs(x_i), Math.abs(y_i));
								
								// bottom left is negative dx and positive dy
								if(x_i == 0)
									return true;
								else if(x_i > 0)
								{
									x_i = d_i;
									y_i = -d_i;
								}
								else
								{
									x_i = -d_i;
									y_i = d_i;
								}
								
								// Leftward movement grows the square: left moves out by d_i while
								// width and height each gain d_i. Rightward movement shrinks it by
								// the same amounts.
								if(isValid(left + x_i, top, width - x_i, height + y_i))
								{
									left += x_i;
									width -= x_i;
									height += y_i;
								}
				      			break;
				      		}
				      	case RATIO:
				      	{
				      		// The larger axis wins here too. The width-driven branch keeps top
				      		// fixed and lets the bottom edge move; the height-driven branch shifts
				      		// left to keep the right edge fixed.
				      		if(Math.abs(x_i) > Math.abs(y_i))
							{
								// adjusting the x and bottom
								int temp_width = Math.max(minWidth, width - x_i);
								int temp_height = (temp_width / scale_type.width) * scale_type.height;
								if(isValid(left + x_i, top, width - x_i, temp_height))
								{
									left += x_i;
									width -= x_i;
									width = Math.max(minWidth, width);
									height = (width / scale_type.width) * scale_type.height;
								}
							}
							else
							{
								// adjusting the y and left
								int temp_height = Math.max(minHeight, height + y_i);
								int temp_width = (temp_height / scale_type.height) * scale_type.width;
								int temp_left = left + width - temp_width;
								if(isValid(temp_left, top, temp_width, height + y_i))
								{
									height += y_i;
									height = Math.max(minHeight, height);
									int old_width = width;
									width = (height / scale_type.height) * scale_type.width;
									left += old_width - width;
								}
							}
				      		break;
				      	}
				      	case ORIGINAL:
		      			{
		      				// wide shapes follow the x movement, tall shapes the y movement
		      				if(scale_type.scale > 1)
		      				{
			      				// adjusting the x and bottom
								int temp_height = (int) ((width - x_i) / scale_type.scale);
								if(isValid(left + x_i, top, width - x_i, temp_height))
								{
									left += x_i;
									width -= x_i;
									width = Math.max(minWidth, width);
									height = (int) (width / scale_type.scale);
								}
		      				}
		      				else
		      				{
		      					// adjusting the y and left
								int temp_width = (int) ((height + y_i) * scale_type.scale);
								int temp_left = left + width - temp_width;
								// Checked with the derived width placed so the right edge stays
								// where it is.
								if(isValid(temp_left, top, temp_width, height + y_i))
								{
									height += y_i;
									height = Math.max(minHeight, height);
									int old_width = width;
									width = (int) (height * scale_type.scale);
									left += old_width - width;
								}
		      				}
		      				
		      				// snap to the bounding rectangle when close to its size
	      					int size = getCornerSize();
	      					
	      					if(Math.abs(width - boundingRect.width()) < size / 2 + 2 && Math.abs(height - boundingRect.height()) < size / 2 + 2)
	      					{
	      						left = (int) boundingRect.left;
	      						top = (int) boundingRect.top;
	      						width = (int) boundingRect.width();
	      						height = (int) boundingRect.height();
	      					}
		      				break;
		      			}
				      	case CUSTOM:
				      	{
				      		if(isValid(left + x_i, top, width - x_i, height + y_i))
							{
								left += x_i;
								width -= x_i;
								height += y_i;
							}
				      		break;
				      	}
			      	}
			      	
		      		invalidate();
					((DragLayout)parent).invalidate();
		      		
		      		return true;
		      	}
			      default:
			      {
			      	mLastTouchX = 0;
					mLastTouchY = 0;
			      	return false;
			      }
		      }
		  }

	      // A cancelled gesture returns false after clearing the stored position; hitPoint is not
	      // cleared here either.
	      case MotionEvent.ACTION_CANCEL: {
	    	  mLastTouchX = 0;
			  mLastTouchY = 0;
			  return false;
	      }
	      
	      default:
	    	  return false;

	    }
		  
		// Only ACTION_UP reaches this point. The stored position is cleared and the event is left
		// unconsumed.
		mLastTouchX = 0;
		mLastTouchY = 0;
	    return false;
    }
    
    /**
     * Accepts a candidate rectangle only if it is at least minWidth by minHeight and lies wholly
     * inside boundingRect. hitRect is overwritten before the size check, so after the call it
     * always describes the last candidate.
     */
    protected boolean isValid(int x, int y, int width, int height)
	{
		hitRect.set(x, y, x + width, y + height);
		
		if(width < minWidth || height < minHeight)
			return false;
		
		if(!boundingRect.contains(hitRect))
			return false;
		
		return true;
	}
    
    /**
     * Tests moving the whole rectangle by dx, dy against boundingRect alone, with no size check.
     * left and top are shifted only to build hitRect and are restored before returning, so this
     * call never moves the view.
     */
    @Override
    public boolean isValidPosition(int x, int y, int dx, int dy)
    {
    	// save the current values
    	int lastLeft = left;
    	int lastTop = top;
    	
    	// change just this move
    	left += dx;
    	top += dy;
    	
    	hitRect.set(left, top, left + width, top + height);
    	
    	// change back
    	left = lastLeft;
    	top = lastTop;
    	
		return boundingRect.contains(hitRect);
	}
    
    /**
     * Handle size used for centring, snapping and clipping: the top-left icon's width, or
     * CIRCLE_RADIUS when that width is zero.
     */
    public int getCornerSize()
	{
		return top_left_size != 0 ? top_left_size : CIRCLE_RADIUS;
	}
	
	/**
	 * Draws from the rectangle fields in layers: the optional red outline, the grid, the border
	 * lines, and the icons last so they sit over the ends of the lines.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(debugging)
		{
			canvas.drawLine(left, top, left + width, top, mRedLinePaint);
			canvas.drawLine(left + width, top, left + width, top + height, mRedLinePaint);
			canvas.drawLine(left + width, top + height, left, top + height, mRedLinePaint);
			canvas.drawLine(left, top + height, left, top, mRedLinePaint);
		}
		
		int r = top_left_size != 0 ? top_left_size : CIRCLE_RADIUS;
		int w = width;
		int h = height;
		int bot = top + h;
		int middle = r / 2, temp;
		
		int right = left + w;
		int bottom = top + h;
		
		// The grid splits the area inset by r / 2 on each side into thirds. With width 300 and r
		// 20, temp is 280 / 3 = 93, so the vertical lines fall at left + 103 and left + 196.
		temp = (w - r) / 3;
		int col2 = left + temp, col3 = left + temp * 2;
		
		// vertical lines
		canvas.drawLine(col2 + r / 2, top + r / 2, col2 + r / 2, bottom - r / 2, mWhiteLinePaint);
		canvas.drawLine(col3 + r / 2, top + r / 2, col3 + r / 2, bottom - r / 2, mWhiteLinePaint);
	
		// horizontal lines
		temp = (h - r) / 3;
		int row2 = top + temp, row3 = top + temp * 2;
		canvas.drawLine(left + r / 2, row2 + r / 2, right - r / 2, row2 + r / 2, mWhiteLinePaint);
		canvas.drawLine(left + r / 2, row3 + r / 2, right - r / 2, row3 + r / 2, mWhiteLinePaint);
		
		// draw the border; an icon's half size carries over to the following sides
		if(top_left_icon != null)
		{
			middle = top_left_size / 2;
			// Bounds are set here but the icon is drawn only after all lines, placing it inside
			// the rectangle at its corner.
			top_left_icon.setBounds(left, top, left + top_left_size, top + top_left_size);
			canvas.drawLine(left + middle, top + middle, right - middle, top + middle , mWhiteBorderPaint);
		}
		else
		{
			canvas.drawLine(left + middle, top + middle, right - middle, top + middle , mWhiteBorderPaint);
			// Without an icon, a circle of radius r is centred on the exact corner, filled because
			// that is Paint's default style.
			canvas.drawCircle(left, top, r, mWhiteLinePaint);
		}
		
		if(top_right_icon != null)
		{
			middle = top_right_size / 2;
			top_right_icon.setBounds(right - top_right_size, top, right, top + top_right_size);
			canvas.drawLine(right - middle, top + middle, right - middle, bottom - middle , mWhiteBorderPaint);
		}
		else
		{
			canvas.drawLine(right - middle, top + middle, right - middle, bottom - middle , mWhiteBorderPaint);
			canvas.drawCircle(right, top, r, mWhiteLinePaint);
		}
		
		if(bottom_right_icon != null)
		{
			middle = bottom_right_size / 2;
			bottom_right_icon.setBounds(right - bottom_right_size, bottom - bottom_right_size, right, bottom);
			canvas.drawLine(right - middle, bottom - middle, left + middle, bottom - middle , mWhiteBorderPaint);
		}
		else
		{
			canvas.drawLine(right - middle, bottom - middle, left + middle, bottom - middle , mWhiteBorderPaint);
			canvas.drawCircle(right, bottom, r, mWhiteLinePaint);
		}
		
		if(bottom_left_icon != null)
		{
			middle = bottom_left_size / 2;
			bottom_left_icon.setBounds(left, bot - bottom_left_size, left + bottom_left_size, bot);
			canvas.drawLine(left + middle, bot - middle, left + middle, top + bottom_left_size , mWhiteBorderPaint);
		}
		else
		{
			canvas.drawLine(left + middle, bot - middle, left + middle, top + middle , mWhiteBorderPaint);
			canvas.drawCircle(left, bottom, r, mWhiteLinePaint);
		}
		
		// Icons are drawn after every line so the handles cover the border ends.
		if(top_left_icon != null)
			top_left_icon.draw(canvas);
		
		if(top_right_icon != null)
			top_right_icon.draw(canvas);
		
		if(bottom_right_icon != null)
			bottom_right_icon.draw(canvas);
		
		if(bottom_left_icon != null)
			bottom_left_icon.draw(canvas);
	}
	
	public void setMinWidth(int width)
    {
    	minWidth = width;
    }

    public void setMinHeight(int height)
    {
    	minHeight = height;
    }
	
	/**
	 * Removes from the canvas clip the rectangle whose corners sit at the handle centres, plus a
	 * disc of radius corner size / 2 - 1 at each of those centres. Later drawing on this canvas
	 * then lands only outside the crop area. For corner size 20, the discs have radius 9 and are
	 * centred 10 pixels in from each corner.
	 */
	public void clipSquare(Canvas canvas)
	{
		Path circlePath = new Path();
		int circle_size = top_left_size != 0 ? top_left_size : CIRCLE_RADIUS;
		
		// first get the bounds of the circles that touch the corners
		int w = width;
		int h = height;
		int right = left + w, bottom = top + h;
		int radius = circle_size / 2;
		int x1 = radius + left;
		int y1 = radius + top;
		int x2 = right - radius;
		int y2 = bottom - radius;
		
		circlePath.addCircle(x1, y1, radius - 1, Path.Direction.CW); // top left
		
		// Each shape is clipped and the path reset before the next shape is added, so every
		// DIFFERENCE removes exactly one shape. If the canvas throws UnsupportedOperationException
		// partway, the clips already applied stay in place and only the stack trace is printed.
		try {
			// anti clipping just top left first
			canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
			circlePath.reset();
			
			circlePath.addCircle(x2, y1, radius - 1, Path.Direction.CW); // top right
			canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
			circlePath.reset();
			
			circlePath.addCircle(x2, y2, radius - 1, Path.Direction.CW); // bottom right
			canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
			circlePath.reset();
			
			circlePath.addCircle(x1, y2, radius - 1, Path.Direction.CW); // bottom left
			canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
			circlePath.reset();
			
			// The inner rectangle runs through the four circle centres, and the last lineTo
			// returns to the start point.
			circlePath.moveTo(x1, y1);
			circlePath.lineTo(x2, y1);
			circlePath.lineTo(x2, y2);
			circlePath.lineTo(x1, y2);
			circlePath.lineTo(x1, y1);
			
			canvas.clipPath(circlePath, Region.Op.DIFFERENCE);
		} catch (UnsupportedOperationException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * ORIGINAL keeps the proportion held in scale, SQUARE changes both sides equally, CUSTOM
	 * resizes freely and RATIO keeps width:height. The fields are mutable and exist once per
	 * constant, so reScale and setScale change them for every user of that constant.
	 */
	public enum SCALE_TYPE
	{
		ORIGINAL,
		SQUARE,
		CUSTOM,
		RATIO;
		
		/**
		 * Ratio parts for RATIO. onTouch divides by them, so both must be nonzero before a RATIO
		 * resize.
		 */
		int width;
		int height;
		float scale;
	}
	
	/**
	 * NONE marks a press that grabbed no corner; moves after such a press return false.
	 */
	enum CORNER
	{
		NONE,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_RIGHT,
		BOTTOM_LEFT
	}
}
