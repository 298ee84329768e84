package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.LinkedList;

/**
 * Draggable text view
 * 
 */
class DragText extends TextView {

    /**
     * Current parent view.
     */
    protected Parent parent;

    /**
     * Current parent offset.
     */
    protected int parentOffsetX;

    /**
     * Current parent offset.
     */
    protected int parentOffsetY;

    /** Y pos (upper left) on screen of text box */
    protected int top;

    /** X pos (upper left) on screen of text box */
    protected int left;

    /** Height of text box */
    protected int height;

    /** Width of text box */
    protected int width;

    /**
     * Floor, in pixels, for the width computed in calcScale.
     */
    protected int minWidth = 100;

    /**
     * Floor for the height in calcScale and in the height-only measure pass.
     */
    protected int minHeight = 80;
    /** Geometry transformation matrix */
    protected Matrix mMatrix = new Matrix();

    /** Factor in the x-direction of the matrix. Defaults to one */
    protected float mXScale = 1f;

    /** Factor in the y-direction of the matrix. Defaults to one */
    protected float mYScale = 1f;

    /** Factor for text only. Defaults to one */
    protected float mTextScale = 1f;

    // This is the display metrics - used to limit the measured height.
    private DisplayMetrics displayMetrics;

    protected Layer layer;

    protected String name;
    /** Angle of matrix */
    protected float mRotationDegrees = 0.0f;

    public static final float START_ROTATION = 0.0f;

    public static final float START_SCALE = 1.0f;

    // max and min scale values
    public static final float MAX_SCALE_FACTOR = 8.0f;

    public static final float MIN_SCALE_FACTOR = 0.5f;

    // Used in finger detection. will need to know if user touched
    // this text box
    /** bounding rect */
    protected RectF hitRect = new RectF();

    // rect of the parent window
    protected RectF windowRect = new RectF();

    public static final int PARENT_MARGIN = 40;

    /** Corner points of the text box: upper left, upper right, lower right and lower left */
    protected float[] points = new float[8];

    /** Outline color of selected text */
    protected Paint mOutlinePaint;

    /**
     * Height of the text measured without constraints. calcScale multiplies it by the y scale.
     */
    protected int singleLineHeight;

    /** Red paint brush */
    protected Paint mRedPaint;

    /**
     * Undo stack. pushSettings appends to the end and popSettings takes from the end.
     */
    protected LinkedList<DragSettings> settingsQueue = new LinkedList<>();

    /**
     * Width before any scaling. It is set once by the first measure or by setDragWidth and is the
     * base for the x scale.
     */
    protected int initialWidth;

    /**
     * Text size in pixels before scaling. Each scale is applied to this value rather than to the
     * current size, so scaling never compounds.
     */
    protected float initialTextSize;

    // this is the width and height of the compose surface. This is needed for sizing
    // the text box.
    protected int composeWidth;
    protected int composeHeight;

    // ------------------------------------------------
    // Editable properties
    // ------------------------------------------------
    /** Has drag been moved */
    protected boolean moved = false;

    protected boolean scaled = false;

    protected boolean rotated = false;

    protected boolean movable = true;

    protected boolean scalable = true;

    protected boolean rotatable = true;

    /** Has text been selected */
    protected boolean selected = true;

    /** Show border around text when selected. Default is true */
    protected boolean showBorder = true;

    /** Constructor */
    public DragText(Context con) {
        super(con);
        init();
    }

    /**
     * Constructor
     * 
     * @param con
     * @param attrs
     */
    public DragText(Context con, AttributeSet attrs) {
        super(con, attrs);
        init();
    }

    /**
     * Constructor
     * 
     * @param con
     * @param attrs
     * @param defStyle
     */
    public DragText(Context con, AttributeSet attrs, int defStyle) {
        super(con, attrs, defStyle);
        init();
    }

    /** General initialization */
    protected void init() {
        displayMetrics = getResources().getDisplayMetrics();

        mRedPaint = new Paint();

        // Set width depending on device resolution
        mRedPaint.setStrokeWidth(UIHelper.toPx(getContext(), 2f));
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStyle(Paint.Style.STROKE);

        mOutlinePaint = new Paint();

        // Set width depending on device resolution
        mOutlinePaint.setStrokeWidth(UIHelper.toPx(getContext(), 1f));
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStyle(Paint.Style.STROKE);

        setSelected(true);
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Undo functions
    // /////////////////////////////////////////////////////////////////////////////

    public void pushSettings() {
        // these are the current settings
        DragSettings settings = new DragSettings();
        // The geometry and the text scale, from which popSettings sets the text size again.
        settings.scaleFactor = this.mTextScale;
        settings.angle = this.mRotationDegrees;
        settings.xScale = this.mXScale;
        settings.yScale = this.mYScale;
        settings.imageHeight = this.height;
        settings.imageWidth = this.width;
        settings.left = this.left;
        settings.top = this.top;
        settings.parentOffsetX = this.parentOffsetX;
        settings.parentOffsetY = this.parentOffsetY;
        this.settingsQueue.add(settings);
    }

    public void popSettings() {
        // An empty stack does nothing. Values are written back without a new measure of the box;
        // a changed text scale sets the text size again.
        if (this.settingsQueue.size() > 0) {
            DragSettings settings = this.settingsQueue.removeLast();
            this.mRotationDegrees = settings.angle;
            this.mXScale = settings.xScale;
            this.mYScale = settings.yScale;
            this.height = settings.imageHeight;
            this.width = settings.imageWidth;
            this.left = settings.left;
            this.top = settings.top;
            this.parentOffsetX = settings.parentOffsetX;
            this.parentOffsetY = settings.parentOffsetY;
            if (this.mTextScale != settings.scaleFactor) {
                this.mTextScale = settings.scaleFactor;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(this.initialTextSize * this.mTextScale));
            }
            invalidate();

        }
    }

    public void clearSettings() {
        if (this.settingsQueue.size() > 0) {
            // Removes every entry but the oldest, then pops that one. The box returns to the first
            // snapshot and the stack ends empty. With 3 entries, the loop removes 2 and the pop
            // restores the first.
            int count = this.settingsQueue.size();
            for (int i = count - 1; i > 0; i--) {
                this.settingsQueue.removeLast();
            }
            popSettings();
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDragHeight() {
        return this.height;
    }

    public int getDragWidth() {
        return this.width;
    }

    public float getXScale() {
        return this.mXScale;
    }

    public void setXScale(float xScale) {
        this.mXScale = xScale;
    }

    public float getYScale() {
        return this.mYScale;
    }

    public void setYScale(float yScale) {
        this.mYScale = yScale;
    }

    public float getTextScale() {
        return this.mTextScale;
    }

    public void setTextScale(float scale) {
        this.mTextScale = scale;
    }
    
    public void updateScale() {
        // Reapplies the current scales against the compose surface. This also marks the text as
        // scaled.
        calcScale(this.mXScale, this.mYScale, this.mTextScale, false);
    }

    public void setDragHeight(int height) {
        this.height = height;
        // Becomes the new base for the y scale, so all scales restart at one.
        this.singleLineHeight = height;
        resetScale();
    }

    public void setDragWidth(int width) {
        this.width = width;
        // Becomes the new base for the x scale.
        this.initialWidth = width;
        resetScale();
    }

    public void setComposeHeight(int height) {
        this.composeHeight = height;
    }

    public void setComposeWidth(int width) {
        this.composeWidth = width;
    }
    
    private void resetScale() {
    	this.mXScale = 1.0f;
    	this.mYScale = 1.0f;
    	this.mTextScale = 1.0f;
    }


    // /////////////////////////////////////////////////////////////////////////////
    // setters and getters
    // /////////////////////////////////////////////////////////////////////////////
    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public Parent getParentView() {
        return this.parent;
    }

    public void setParentView(Parent parent) {
        this.parent = parent;
    }

    public int getParentOffsetX() {
        return this.parentOffsetX;
    }

    public void setParentOffsetX(int parentOffsetX) {
        this.parentOffsetX = parentOffsetX;
    }

    public int getParentOffsetY() {
        return this.parentOffsetY;
    }

    public void setParentOffsetY(int parentOffsetY) {
        this.parentOffsetY = parentOffsetY;
    }

    public int getLeftPosition() {
        return this.left;
    }

    public void setLeftPosition(int left) {
        this.left = left;
    }

    public int getTopPosition() {
        return this.top;
    }

    public void setTopPosition(int top) {
        this.top = top;
    }

    /** Get movable */
    public boolean isMovable() {
        return this.movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    /** Get moved */
    public boolean isMoved() {
        return this.moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public boolean isRotatable() {
        return this.rotatable;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    // /////////////////////////////////////////////////////////////////////////////
    // Various utility functions
    // /////////////////////////////////////////////////////////////////////////////
    /**
     * Set center in relation to parent.
     * @param parentWidth
     * @param parentHeight
     */
    public void center(int parentWidth, int parentHeight) {
        // Integer division. For a parent 1080 wide and a box 301 wide: 540 - 150 = 390.
        this.left = parentWidth / 2 - width / 2;
        this.top = parentHeight / 2 - height / 2;

    }

    /**
     * Calculate the bounding region of the transformed text box, including the parent matrix
     * 
     * @return
     */
    public RectF calculateRegion() {
        updateMatrix(MatrixSettings.ALL_SETTINGS);
        if (this.parent != null) {
            // The parent receives the matrix before the corners are mapped, so whatever it sets on
            // the matrix is part of the region.
            parent.setMatrix(this.mMatrix, MatrixSettings.NO_IMAGE_SCALE);
        }
        // setup points to the points of the corners of the text box
        setupPoints();
        this.mMatrix.mapPoints(this.points);
        // setup path to be the points of the rect to test
        Path path = getPath();
        // rectangle surrounding the rotated text box
        path.computeBounds(this.hitRect, true);

        // This is the shared hitRect. The next call to any hit or region method overwrites it, so
        // copy it if it must be kept.
        return this.hitRect;
    }

    public RectF getBorderRect() {
        // No translation is applied, so the corners start at 0,0 and the rotation pivot is the
        // local box centre.
        updateMatrix(MatrixSettings.NO_TRANSLATE);
        setupPoints();
        this.mMatrix.mapPoints(this.points);

        Path path = getPath();
        path.computeBounds(this.hitRect, true);

        return this.hitRect;
    }

    /**
     * Construct path from points array
     */
    private Path getPath() {
        Path path = new Path();
        path.moveTo(this.points[0], this.points[1]);
        path.lineTo(this.points[2], this.points[3]);
        path.lineTo(this.points[4], this.points[5]);
        path.lineTo(this.points[6], this.points[7]);
        path.lineTo(this.points[0], this.points[1]);
        return path;
    }

    /**
     * Setup all points of matrix
     */
    private void setupPoints() {
        // up left
        this.points[0] = 0;
        this.points[1] = 0;

        // upper right
        this.points[2] = this.width;
        this.points[3] = 0;

        // lower right
        this.points[4] = this.width;
        this.points[5] = this.height;

        // lower left
        this.points[6] = 0;
        this.points[7] = this.height;
    }

    /** Does this point lie inside the text box? */
    public boolean containsPoint(int scrnX, int scrnY) {
        // Uses the plain box and ignores the rotation. It also overwrites hitRect.
        this.hitRect.set(this.left, this.top, this.left + this.width, this.top + this.height);
        return this.hitRect.contains(scrnX, scrnY);
    }

    /**
     * Is this position a valid position? Builds a temp rect as if we were to
     * move by dx, dy and checks whether it still intersects the parent rect.
     * The current position is left unchanged.
     * @param x
     * @param y
     * @param dx
     * @param dy
     * @return True if valid position. False if not
     */
    public boolean isValidPosition(int x, int y, int dx, int dy) {

        int oldLeft = this.left;
        int oldTop = this.top;
        // Moves only temporarily to build the test rect. The position is restored before
        // returning.
        this.left += dx;
        this.top += dy;
        this.hitRect.set(this.left, this.top, this.left + this.width, this.top + this.height);
        RectF parentRect = new RectF();
        // parent must be a non-null DragImage; otherwise the cast or the call throws.
        DragImage dragImage = (DragImage) this.parent;
        dragImage.getRect(parentRect);
        this.left = oldLeft;
        this.top = oldTop;

        return RectF.intersects(parentRect, this.hitRect);

    }

    // /////////////////////////////////////////////////////////////////////////////
    // Getters and setters
    // /////////////////////////////////////////////////////////////////////////////

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    /** Is this text rotated? */
    public boolean isRotated() {
        return this.rotated;
    }

    /**
     * Set this text rotated
     * 
     * @param rotated
     */
    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    /** Is this text scalable? */
    public boolean isScalable() {
        return this.scalable;
    }

    /**
     * Set this text scalable
     * 
     * @param scalable
     */
    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    /** Has this text been scaled */
    public boolean isScaled() {
        return this.scaled;
    }

    /**
     * Set this text scaled
     * 
     * @param scaled
     */
    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    /**
     * Has text been selected?
     * 
     * @return True if text has been selected
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }/* isSelected() */

    /**
     * Set selected
     * 
     * @param selected
     *            Has text been selected
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate(); // redraw bounding rect
    }/* setSelected() */

    public Layer getLayer() {
        return this.layer;
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // / Position
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Add to current position, mark as moved and redraw.
     * @param dx
     *            Delta x
     * @param dy
     *            Delta y
     */
    public void addPosition(int dx, int dy) {
        this.left += dx;
        this.top += dy;
        this.moved = true;
        invalidate();
    }/* addPosition() */

    /**
     * Set position and redraw
     * 
     * @param x
     *            X value
     * @param y
     *            Y value
     */
    public void setPosition(int x, int y) {
        this.left = x;
        this.top = y;
        invalidate(); // redraw bounding rect
    }/* setPosition() */

    // ////////////////////////////////////////////////////////////////////////////
    //
    // / Rotation | Translate transformations
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Setup matrix for the requested transformations. Rotation is around the
     * center of the text box.
     * 
     * @param matrixSettings
     */
    protected void updateMatrix(EnumSet<MatrixSettings.MatrixType> matrixSettings) {
        // The matrix is rebuilt on every call, so nothing carries over from the previous settings.
        this.mMatrix.reset();

        // translate
        if (matrixSettings.contains(MatrixSettings.MatrixType.TRANSLATE)) {
            // Translation comes before rotation, so the rotation pivot must be given in parent
            // coordinates.
            this.mMatrix.postTranslate(this.left, this.top);
        }

        // rotate
        if (this.mRotationDegrees != 0 && matrixSettings.contains(MatrixSettings.MatrixType.ROTATE)) {
            // The pivot is the box centre. width / 2 is integer division: left 100 and width 201
            // give 200.
            boolean translated = matrixSettings.contains(MatrixSettings.MatrixType.TRANSLATE);
            float rotatedXPos = (translated ? this.left : 0) + this.width / 2;
            float rotatedYPos = (translated ? this.top : 0) + this.height / 2;
            this.mMatrix.postRotate(this.mRotationDegrees, rotatedXPos, rotatedYPos);
        }

    }

    /** Get rotation degrees */
    @Override
    public float getRotation() {
        return this.mRotationDegrees;
    }/* getRotation() */

    public void reMeasure() {

        // Keeps the box on the non-negative side before it is measured again.
        this.left = Math.max(0, this.left);
        this.top = Math.max(0, this.top);

        // reset the dimensions so that onMeasure calculates them again
        this.height = 0;
        this.width = 0;
        requestLayout();
        invalidate();
    }

    public void forceMeasure() {
        // Only the height is cleared. The width-fixed branch then recomputes the height for the
        // current width.
        this.height = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The branch depends on which stored size is zero: both unknown, only the height unknown,
        // or both fixed.
        if (this.width == 0) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // first measure unconstrained
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            // keep the height of a single line, the height scale is based on it
            this.singleLineHeight = getMeasuredHeight();

            // Taken from the first measure only, so later measures keep the same scale base.
            if (this.initialWidth == 0) {
                this.initialWidth = getMeasuredWidth();
            }

            this.width = this.initialWidth;
            measuredWidth = this.width;
            // The height is capped at the screen height.
            measuredHeight = Math.min(measuredHeight, this.displayMetrics.heightPixels);

            // instead of unspecified use at most
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            this.height = getMeasuredHeight();

            // Captured once, from the size set before any scaling.
            if (this.initialTextSize == 0.0f) {
                this.initialTextSize = getTextSize();
            }

            if (this.parent != null) {
                this.parent.getRect(this.windowRect);
            }

            // fall back to defaults if nothing could be measured
            if (this.initialTextSize == 0.0f) {
                this.initialTextSize = 30.0f;
            }

            if (this.singleLineHeight == 0) {
                this.singleLineHeight = 80;
            }

            // New base sizes make any earlier scale and rotation meaningless, so both return to
            // their start values.
            resetScale();
            resetRotation();

        } else if (this.height == 0) {

            // here we will use the width to determine the height
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The first pass wraps the text at the current width with unlimited height. The second
            // pass caps the height at the screen.
            int measuredWidth = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.AT_MOST);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED);
            super.onMeasure(measuredWidth, heightMeasureSpec);
            measuredHeight = Math.min(measuredHeight, this.displayMetrics.heightPixels);
            measuredWidth = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.AT_MOST);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);
            super.onMeasure(measuredWidth, heightMeasureSpec);
            // The result is clamped. A measured 40 with minHeight 80 becomes 80, and 3000 on a
            // 1920-pixel-tall screen becomes 1920.
            this.height = getMeasuredHeight();

            // min height is min we can allow
            this.height = Math.max(this.minHeight, Math.min(this.height, this.displayMetrics.heightPixels));
        } else {
            // use explicit width and height
            int measuredWidth = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY);
            int measuredHeight = MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY);
            super.onMeasure(measuredWidth, measuredHeight);
            // Overrides the size TextView chose, so the view is exactly the stored box.
            setMeasuredDimension(this.width, this.height);
        }
    }

    /**
     * Update matrix for translation and rotation and apply to associated
     * canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The save/restore pair keeps this matrix from affecting anything drawn after this view.
        canvas.save();

        updateMatrix(MatrixSettings.ALL_SETTINGS);

        // From here on, drawing is in box-local coordinates, so the background, text and border
        // move and rotate together.
        canvas.concat(this.mMatrix);

        Drawable background = getBackground();

        if (background != null) {
            // Bounds are set on every draw because width and height change with scaling.
            background.setBounds(0, 0, this.width, this.height);
            background.draw(canvas);
        }
        super.onDraw(canvas);

        // draw an additional rect around the text
        if (isSelected() && this.showBorder) {
            RectF drawRect = new RectF(0.0f, 0.0f, this.width, this.height);
            canvas.drawRect(drawRect, this.mOutlinePaint);
        }

        canvas.restore();
    }

    /**
     * Get angle of text
     * 
     * @return Angle of text
     */
    public float getAngle() {
        return this.mRotationDegrees;
    }/* getAngle() */

    /** Reset rotation */
    public void resetRotation() {
        this.mRotationDegrees = 0;
    }/* resetRotation() */

    /**
     * Subtract angle from current angle if rotatable
     * 
     * @param angleFactor
     *            Angle in degrees
     */
    public void setAngle(float angleFactor) {
        if (this.rotatable) {
            // The angle is subtracted, so the rotation turns opposite to the sign of the input.
            // The remainder keeps the sign of the dividend: 350 - (-20) = 370 becomes 10, and -10
            // - 355 = -365 becomes -5.
            this.mRotationDegrees -= angleFactor;
            this.mRotationDegrees %= 360;
            this.rotated = true;

        }
    }

    /**
     * Multiply current scale by factor, clamped to the min and max scale
     * 
     * @param scaleFactor
     *            Scale value
     */
    public void setScale(float scaleFactor) {

        float newXScale = this.mXScale * scaleFactor;
        float newYScale = this.mYScale * scaleFactor;
        float newTextScale = this.mTextScale * scaleFactor;

        // Each product is clamped to 0.5 through 8. For example, 6 × 2 = 12 becomes 8, so repeated
        // pinches stop at the limits.
        newXScale = Math.max(MIN_SCALE_FACTOR, Math.min(newXScale, MAX_SCALE_FACTOR));
        newYScale = Math.max(MIN_SCALE_FACTOR, Math.min(newYScale, MAX_SCALE_FACTOR));
        newTextScale = Math.max(MIN_SCALE_FACTOR, Math.min(newTextScale, MAX_SCALE_FACTOR));

        calcScale(newXScale, newYScale, newTextScale, true);
       
    }/* setScale() */

    /**
     * Apply the scale factors, set the text size and measure again
     * @param newXScale
     * @param newYScale
     * @param newTextScale
     * @param useScreenSettings measure against the screen instead of the compose surface
     */
    protected void calcScale(float newXScale, float newYScale, float newTextScale, boolean useScreenSettings) {
        // Base sizes times scale, floored at the minimums. An initialWidth of 150 × 0.5 = 75
        // becomes 100.
        int newWidth = Math.max(this.minWidth, Math.round(this.initialWidth * newXScale));
        int newHeight = Math.max(this.minHeight, Math.round(this.singleLineHeight * newYScale));

        // Set on every call, including calls from updateScale.
        this.scaled = true;

        int evenWidth = newWidth + newWidth % 2;
        int evenHeight = newHeight + newHeight % 2;
        int totalHeight = evenHeight * getLineCount();

        this.mXScale = newXScale;
        this.mYScale = newYScale;
        this.mTextScale = newTextScale;

        // now set the actual font size. - We will round this up too
        float newTextSize = Math.round(this.initialTextSize * this.mTextScale);
        // The pixel unit matches initialTextSize, which comes from getTextSize in pixels. For
        // example, 30 × 1.5 = 45.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

        int measuredWidth;
        int measuredHeight;

        if (useScreenSettings) {
            // The scaled width is the upper bound, and the height follows from the new text
            // size.
            this.width = newWidth;
            measuredWidth = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.AT_MOST);
            measuredHeight = MeasureSpec.makeMeasureSpec(this.displayMetrics.heightPixels, MeasureSpec.AT_MOST);
            super.onMeasure(measuredWidth, measuredHeight);
        } else {
            // measure against the compose surface and take its width
            measuredWidth = MeasureSpec.makeMeasureSpec(composeWidth, MeasureSpec.AT_MOST);
            measuredHeight = MeasureSpec.makeMeasureSpec(composeHeight, MeasureSpec.AT_MOST);
            super.onMeasure(measuredWidth, measuredHeight);
            // On this path the width is taken from the measurement.
            this.width = getMeasuredWidth();
        }

        this.height = getMeasuredHeight();

        // Stored directly because super.onMeasure is called outside a layout pass. The
        // requestLayout below lets the parent lay out again.
        setMeasuredDimension(this.width, this.height);

        // change this now to the window rect of the parent
        if (this.parent != null) {
            // The window rect is refreshed, since the parent may have changed size.
            this.parent.getRect(this.windowRect);
        }
       
        // if the text box is entirely outside the parent window, then reset
        if ( parent != null && !this.windowRect.intersects(this.left, this.top, (this.left + this.width), (this.top + this.height))) {

            // A box lying wholly outside the parent window is moved back to 0,0.
            this.top = 0;
            this.left = 0;
        }
        requestLayout();
        invalidate();
    }

}
