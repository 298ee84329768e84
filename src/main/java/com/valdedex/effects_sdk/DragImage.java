/*
 * Implements a layer view that shows a drawable image and can be moved, scaled and rotated, with
 * an optional freehand drawing overlay. Position lives in left/top/width/height, size in mScale
 * and mScaleFactor, and turn in mRotationDegrees. updateMatrix turns these into mMatrix, which
 * onDraw, hit testing and child layers all use. pushSettings and popSettings keep a stack of these
 * values and repeat each call on child layers. When the DragLayout's active layer is named "draw",
 * touch events build strokes that onDraw replays into an offscreen bitmap, with undo and redo
 * lists.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;

/**
 * A transformable image layer. Most geometry methods rebuild the shared mMatrix, points and
 * hitRect fields, so their results are only valid until the next such call.
 */
class DragImage extends LayerView {

    /**
     * Copies this view's current left/top into each child layer's parent offset, so children learn
     * where their parent now sits after a move or a scale.
     */
    class ParentOffsetFunction implements ApplyFunction {
        @Override
        public void apply(DragImage dragImage) {
            dragImage.setParentOffsetX(left);
            dragImage.setParentOffsetY(top);
        }

        @Override
        public void apply(DragText dragText) {
            dragText.setParentOffsetX(left);
            dragText.setParentOffsetY(top);
        }
    }

    /**
     * Pairs a finished stroke with the paint it was drawn with, so the stroke can be redrawn later
     * with its own colour, width and erase mode.
     */
    static class MyPath {
        Path mPath;
        Paint mPaint;

        MyPath(Path p, Paint pn) {
            this.mPath = p;
            this.mPaint = pn;
        }
    }

    /**
     * Inset in pixels taken off each side of the parent's region in isValidPosition. A drag is
     * allowed only while this view still overlaps that smaller area.
     */
    public static final int PARENT_MARGIN = 40;

    protected static boolean debugging = false;
    public static final float START_SCALE = 1.0f;
    public static final float START_ROTATION = 0.0f;

    /**
     * Bounds for mScaleFactor, the size relative to the intrinsic image, which setScale keeps
     * within 0.1 to 6.
     */
    public static final float MAX_SCALE_FACTOR = 6.0f;
    public static final float MIN_SCALE_FACTOR = .1f;
    /**
     * Upper bound for the mScale multiplier. setScale rejects a step whose product would reach it
     * and clamps mScale to it.
     */
    public static final float MAX_VIEW_SCALE_FACTOR = 10f;
    /**
     * A drag moving less than 4 px on both axes adds no segment to the stroke in touch_move.
     */
    private static final float TOUCH_TOLERANCE = 4;

    // Bookkeeping
    protected boolean moved = false;
    protected boolean scaled = false;
    protected boolean rotated = false;
    protected boolean movable = true;
    protected boolean scalable = true;
    protected boolean rotatable = true;
    protected boolean selected = true;
    protected boolean showBorder = true;

    // Members for creating a border for this layer
    protected Paint mOutlinePaint;
    protected Paint mRedPaint;
    protected int minWidth = 100;
    protected int minHeight = 100;

    // Matrix is used to compensate for the position of this object.
    protected Matrix mMatrix = new Matrix();

    // Rectangle bounding this object
    protected int top;
    protected int left;
    protected int height;
    protected int width;

    // Store initial height and width, mainly for scaling code
    protected int initialHeight;
    protected int initialWidth;

    protected int imageIntrinsicHeight;
    protected int imageIntrinsicWidth;

    // Ratio of the initial size to the intrinsic size of the image.
    protected float initialXScale;
    protected float initialYScale;

    // Drawable used to draw the image for this View.
    protected Drawable mDrawable = null;

    // General scale factor for this object
    protected float mScaleFactor = START_SCALE;
    /**
     * mScaleFactor tracks size relative to the intrinsic image and starts at initialXScale. mScale
     * is the multiplier on top of the initial scale that updateMatrix uses, and resetScale sets it
     * back to 1.
     */
    protected float mScale = START_SCALE;
    protected float mChildXScale = START_SCALE;
    protected float mChildYScale = START_SCALE;

    // Rotation angle in degrees
    protected float mRotationDegrees = START_ROTATION;

    // Rectangle bounding the region touchable for this View
    protected RectF hitRect = new RectF();

    // Points used to bound the region touchable for this View
    protected float[] points = new float[8];

    protected String name;

    private ColorPicker colorPicker;
    // Parent of this View
    protected Parent parent;

    // X,Y offset compared to parent
    protected int parentOffsetX;
    protected int parentOffsetY;
    protected Layer layer;

    protected RotateImageListener rotateImageListener;
    protected MoveImageListener moveImageListener;
    protected ScaleImageListener scaleImageListener;

    protected ParentOffsetFunction parentOffsetFunction = new ParentOffsetFunction();
    /**
     * Used as a stack: pushSettings appends and popSettings removes the last entry, so restores
     * happen in reverse order.
     */
    protected LinkedList<DragSettings> settingsQueue = new LinkedList<DragSettings>();

    /**
     * Offscreen bitmap holding the freehand drawing. It stays null until initDrawImageBitmap is
     * called, and onDraw skips the overlay while it is null.
     */
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;
    public Paint canvasPaint;
    public Path drawPath;
    public Paint drawPaint;
    /**
     * Last point added to the current stroke. touch_move measures the tolerance from here and uses
     * it as the curve control point.
     */
    private float mX, mY;
    private DragLayout dragLayout;
    private float lastBrushSize;
    private float brushSize;

    R1Logger logger = new R1Logger("DragImage");

    /**
     * Finished strokes in drawing order. Undo moves the last one to undonePaths, redo moves it
     * back, and a new stroke clears undonePaths.
     */
    private ArrayList<MyPath> paths = new ArrayList<MyPath>();
    private ArrayList<MyPath> undonePaths = new ArrayList<MyPath>();

    private int paintColor = 0xFFFF0000;
    private boolean erase = false;
    private int MEDIUM_BRUSH_SIZE = 16;

    public DragImage(Context context) {
        super(context);
        init();
    }

    public DragImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public DragImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds the border paints and the brush paint. The brush width starts at the raw
     * MEDIUM_BRUSH_SIZE until setBrushSize converts a size from dp. It also marks the view
     * selected, so the border shows by default.
     */
    @Override
    protected void init() {
        super.init();

        mOutlinePaint = new Paint();
        mRedPaint = new Paint();

        mOutlinePaint.setStrokeWidth(UIHelper.toPx(getContext(), 1.0f));
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStyle(Paint.Style.STROKE);

        mRedPaint.setStrokeWidth(UIHelper.toPx(getContext(), 2.0f));
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStyle(Paint.Style.STROKE);

        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(MEDIUM_BRUSH_SIZE);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        // Dithering paint used only to copy the drawing bitmap onto the screen canvas.
        canvasPaint = new Paint(Paint.DITHER_FLAG);
        setSelected(true);
    }

    /**
     * Saves rotation, both scales, size, position and parent offsets, then does the same on every
     * child layer. Child scales, initial scales and the moved/scaled/rotated flags are not saved.
     */
    public void pushSettings() {
        DragSettings settings = new DragSettings();

        settings.angle = mRotationDegrees;
        settings.scaleFactor = mScaleFactor;
        settings.xScale = mScale;

        settings.imageHeight = height;
        settings.imageWidth = width;

        settings.left = left;
        settings.top = top;

        settings.parentOffsetX = parentOffsetX;
        settings.parentOffsetY = parentOffsetY;

        settingsQueue.add(settings);

        applyFunctionToLayers(new ApplyFunction() {

            @Override
            public void apply(DragImage dragImage) {
                dragImage.pushSettings();
            }

            @Override
            public void apply(DragText dragText) {
                dragText.pushSettings();
            }
        });
    }

    /**
     * Restores the most recent snapshot and pops the children too. When this view's stack is empty
     * nothing happens, and the children are not popped either.
     */
    public void popSettings() {

        if (settingsQueue.size() > 0) {
            DragSettings settings = settingsQueue.removeLast();

            mRotationDegrees = settings.angle;
            mScaleFactor = settings.scaleFactor;
            mScale = settings.xScale;

            height = settings.imageHeight;
            width = settings.imageWidth;

            left = settings.left;
            top = settings.top;

            parentOffsetX = settings.parentOffsetX;
            parentOffsetY = settings.parentOffsetY;

            this.invalidate();

            applyFunctionToLayers(new ApplyFunction() {

                @Override
                public void apply(DragImage dragImage) {
                    dragImage.popSettings();
                }

                @Override
                public void apply(DragText dragText) {
                    dragText.popSettings();
                }
            });
        }
    }

    /**
     * For example, with three saved entries the loop pops twice, and the last call restores the
     * first snapshot.
     */
    public void clearSettings() {
        if (settingsQueue.size() > 0) {
            int count = settingsQueue.size();

            // Pops all but the oldest entry, child layers included, then popSettings restores it,
            // so the view returns to its first pushed state with an empty queue.
            for (int i = count - 1; i > 0; --i) {
                popSettings();
            }

            popSettings();
        }
    }

    public void setMoveImageListener(MoveImageListener moveImageListener) {
        this.moveImageListener = moveImageListener;
    }

    public void setScaleImageListener(ScaleImageListener scaleImageListener) {
        this.scaleImageListener = scaleImageListener;
    }

    public void setRotateImageListener(RotateImageListener rotateImageListener) {
        this.rotateImageListener = rotateImageListener;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDragHeight() {
        return height;
    }

    public int getDragWidth() {
        return width;
    }

    public void setDragLayout(DragLayout dragL) {
        this.dragLayout = dragL;
    }

    /**
     * Setting a size also makes it the initial size and calls resetScale, so any earlier scaling
     * is dropped. For example, a width of 200 on a 400 px image gives initialXScale 0.5.
     */
    public void setDragHeight(int height) {
        this.height = height;
        this.initialHeight = height;
        resetScale();
    }

    public void setDragWidth(int width) {
        this.width = width;
        this.initialWidth = width;
        resetScale();
    }

    /**
     * Gives the ratio of the initial width to the image's intrinsic width, e.g. 200 / 400 = 0.5.
     * With no image (intrinsic width 0) it returns 1 to avoid dividing by zero.
     */
    public float getInitialXScale() {

        float xScale;
        if (imageIntrinsicWidth == 0) {
            xScale = START_SCALE;
        } else {
            xScale = (float) initialWidth / imageIntrinsicWidth;
        }

        return xScale;
    }

    public float getInitialYScale() {

        float yScale;
        if (imageIntrinsicHeight == 0) {
            yScale = START_SCALE;
        } else {
            yScale = (float) initialHeight / imageIntrinsicHeight;
        }

        return yScale;
    }

    /**
     * Starts from the initial size again: mScaleFactor takes the width ratio and mScale goes back
     * to 1. The matrix then maps the intrinsic image exactly onto width by height.
     */
    protected void resetScale() {
        initialXScale = getInitialXScale();
        initialYScale = getInitialYScale();
        mScaleFactor = initialXScale;
        mScale = START_SCALE;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public Parent getParentView() {
        return parent;
    }

    public void setParentView(Parent parent) {
        this.parent = parent;
    }

    public int getParentOffsetX() {
        return parentOffsetX;
    }

    public void setParentOffsetX(int parentOffsetX) {
        this.parentOffsetX = parentOffsetX;
    }

    public int getParentOffsetY() {
        return parentOffsetY;
    }

    public void setParentOffsetY(int parentOffsetY) {
        this.parentOffsetY = parentOffsetY;
    }

    @Override
    public int getLeftPosition() {
        return left;
    }

    public void setLeftPosition(int left) {
        this.left = left;
    }

    @Override
    public int getTopPosition() {
        return top;
    }

    public void setTopPosition(int top) {
        this.top = top;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public int getImageWidth() {
        return this.imageIntrinsicWidth;
    }

    public int getImageHeight() {
        return this.imageIntrinsicHeight;
    }

    /**
     * Gives the size in local coordinates with origin 0,0, while getRect gives the same box placed
     * at left/top. Neither applies scale or rotation.
     */
    @Override
    public void getImageRect(RectF imageRect) {
        imageRect.set(0, 0, width, height);
    }

    @Override
    public void getRect(RectF rect) {
        rect.set(left, top, left + width, top + height);
    }

    public void setRect(Rect rect) {
        rect.set(left, top, left + width, top + height);
    }

    /**
     * Places this view in the middle of the parent, clamped so left/top never go negative, and
     * centres each child layer in the same parent size. Example: a parent width of 1080 and a
     * width of 240 give left = 540 - 120 = 420.
     */
    public void center(final int parentWidth, final int parentHeight) {
        this.left = Math.max(0, (parentWidth / 2) - (width / 2));
        this.top = Math.max(0, (parentHeight / 2) - (height / 2));

        applyFunctionToLayers(new ApplyFunction() {

            @Override
            public void apply(DragImage dragImage) {
                dragImage.center(parentWidth, parentHeight);
            }

            @Override
            public void apply(DragText dragText) {
                dragText.center(parentWidth, parentHeight);
            }
        });
    }

    /**
     * Gives the axis-aligned bounds of the view after its own scale, translation and rotation,
     * plus the parent's transform when there is one. The returned object is the hitRect field, so
     * a later call overwrites what the caller holds.
     */
    @Override
    public RectF calculateRegion() {
        // Initialize
        updateMatrix(MatrixSettings.ALL_SETTINGS);

        // Apply the parent's transform if there is one
        if (parent != null) {
            // NO_IMAGE_SCALE stops the parent's image-to-view ratio from scaling this child as
            // well. The parent's matrix is appended after this view's own transform.
            parent.setMatrix(mMatrix, MatrixSettings.NO_IMAGE_SCALE);
        }

        setupPoints();

        // Turns the four local corners into parent-space points. Under rotation they no longer
        // form an axis-aligned box, so the next steps take their bounds.
        mMatrix.mapPoints(points);
        Path outline = getPath();
        outline.computeBounds(hitRect, true);
        return hitRect;
    }

    /**
     * Return a rectangle representing the area occupied by the
     * border around this view.
     * @return RectF
     */
    public RectF getBorderRect() {
        // Initialize
        updateMatrix(MatrixSettings.ALL_SETTINGS);
        // Same as calculateRegion but without the parent's transform, so the box is in this view's
        // own drawing space. onDraw draws the border from it.
        setupPoints();

        mMatrix.mapPoints(points);
        Path outline = getPath();
        outline.computeBounds(hitRect, true);
        return hitRect;
    }

    /**
     * Returns a closed path through the four corner points of the view.
     * Used for computing the border around the view.
     * @return Path
     */
    protected Path getPath() {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        path.lineTo(points[4], points[5]);
        path.lineTo(points[6], points[7]);
        path.lineTo(points[0], points[1]);
        return path;
    }

    /**
     * Calculate position of four corners of the rect that contains the view
     * If no image was assigned to the view, then use the width and height
     * to determine the bounding points.
     */
    protected void setupPoints() {
        points[0] = 0;
        points[1] = 0;

        // Uses the intrinsic size when an image is set, because the IMAGE_SCALE part of the matrix
        // scales intrinsic pixels to the view size. Using width here would apply the scale twice.
        if (imageIntrinsicWidth != 0) {
            points[2] = imageIntrinsicWidth;
        } else {
            points[2] = width;
        }

        points[3] = 0;

        if (imageIntrinsicWidth != 0) {
            points[4] = imageIntrinsicWidth;
        } else {
            points[4] = width;
        }

        if (imageIntrinsicHeight != 0) {
            points[5] = imageIntrinsicHeight;
        } else {
            points[5] = height;
        }

        points[6] = 0;

        if (imageIntrinsicHeight != 0) {
            points[7] = imageIntrinsicHeight;
        } else {
            points[7] = height;
        }
    }

    /**
     * Hit test in the coordinates calculateRegion produces. Because it tests the axis-aligned
     * bounds, a rotated view also answers true near its corners, outside the image itself.
     */
    public boolean containsPoint(int scrnX, int scrnY) {
        calculateRegion();
        if (hitRect.contains(scrnX, scrnY)) {
            return true;
        }
        return false;
    }

    /**
     * Tries the move, computes both regions, then restores left/top, so the view never actually
     * moves here. parent must be non-null.
     */
    public boolean isValidPosition(int x, int y, int dx, int dy) {

        // First make my change so we can see where we landed.
        int oldLeft = left;
        int oldTop = top;

        left += dx;
        top += dy;
        RectF dragBounds = calculateRegion();
        RectF parentBounds = parent.calculateRegion();
        // These adjustments change the object the parent returned. When the parent is a DragImage,
        // that object is its hitRect, which holds these values until its next calculation.
        parentBounds.left += PARENT_MARGIN;
        parentBounds.top += PARENT_MARGIN;
        parentBounds.right -= PARENT_MARGIN;
        parentBounds.bottom -= PARENT_MARGIN;

        // Reset myself immediately
        left = oldLeft;
        top = oldTop;

        // Determine if I still touch my parents
        if (RectF.intersects(parentBounds, dragBounds)) {
            return true;
        }
        return false;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public boolean isScalable() {
        return scalable;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        this.invalidate();
    }

    public Layer getLayer() {
        return this.layer;
    }

    /**
     * Moves the view by a delta, then pushes the new left/top into child offsets, sets moved,
     * notifies any move listener and redraws.
     */
    public void addPosition(int dx, int dy) {
        this.left += dx;
        this.top += dy;

        applyFunctionToLayers(parentOffsetFunction);

        this.moved = true;

        if (this.moveImageListener != null) {
            this.moveImageListener.onMove(dx, dy);
        }

        this.invalidate();
    }

    /**
     * Sets an absolute position only. Unlike addPosition it does not update child offsets, set
     * moved or call the listener.
     */
    public void setPosition(int x, int y) {

        this.left = x;
        this.top = y;

        this.invalidate();
    }

    /**
     * Order matters: scale about the origin, then translate to left/top, then rotate about the
     * centre. Scaling after the translate would also scale the position.
     */
    protected void updateMatrix(final EnumSet<MatrixSettings.MatrixType> matrixSettings) {
        mMatrix.reset();

        if (matrixSettings.contains(MatrixSettings.MatrixType.SCALE)) {

            // With SCALE alone only mScale applies. IMAGE_SCALE swaps in mScale times the initial
            // ratio, and CHILD_SCALE multiplies by the child factors on top. Example: mScale 1.2
            // and initialXScale 0.5 give 0.6, so a 400 px image draws 240 px wide.
            float currentXScale = mScale;
            float currentYScale = mScale;

            if (matrixSettings.contains(MatrixSettings.MatrixType.IMAGE_SCALE)) {
                currentXScale = getCurrentXScale();
                currentYScale = getCurrentYScale();
            }

            if (matrixSettings.contains(MatrixSettings.MatrixType.CHILD_SCALE)) {
                currentXScale *= mChildXScale;
                currentYScale *= mChildYScale;
            }

            mMatrix.postScale(currentXScale, currentYScale);

        }

        if (matrixSettings.contains(MatrixSettings.MatrixType.TRANSLATE)) {
            mMatrix.postTranslate(left, top);
        }

        // The pivot uses integer halves of width and height, so a width of 241 pivots at left +
        // 120.
        if (mRotationDegrees != 0f && matrixSettings.contains(MatrixSettings.MatrixType.ROTATE)) {
            float rotatedXPos = left + (width / 2);
            float rotatedYPos = top + (height / 2);
            mMatrix.postRotate(mRotationDegrees, rotatedXPos, rotatedYPos);
        }
    }

    /**
     * Appends this view's transform after whatever the given matrix already does. A child's own
     * matrix is therefore applied first and the parent's afterwards.
     */
    @Override
    public void setMatrix(Matrix matrix, final EnumSet<MatrixSettings.MatrixType> matrixSettings) {
        updateMatrix(matrixSettings);
        matrix.postConcat(mMatrix);
    }

    @Override
    public void offsetRect(RectF rect) {
        rect.offset(left, top);
    }

    /**
     * Total X scale from intrinsic image pixels to screen pixels, e.g. 1.2 * 0.5 = 0.6. It is only
     * meaningful once resetScale has set initialXScale.
     */
    public float getCurrentXScale() {
        return (mScale * initialXScale);
    }

    public float getCurrentYScale() {
        return (mScale * initialYScale);
    }

    @Override
    public float getScale() {
        return mScale;
    }

    public void forceScale(float scale) {
        mScale = scale;
    }

    public float getParentScale() {
        return parent.getScale();
    }

    @Override
    public float getRotation() {
        return mRotationDegrees;
    }

    public float getParentRotation() {
        return parent.getRotation();
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(new BitmapDrawable(getResources(), bm));
    }

    /**
     * Reads the intrinsic size from the drawable. Width and height are taken from it only while
     * they are still 0, so a size set earlier stays. A null drawable clears only mDrawable and
     * keeps the old sizes.
     */
    public void setImageDrawable(Drawable drawable) {

        mDrawable = drawable;

        if (mDrawable != null) {
            imageIntrinsicHeight = mDrawable.getIntrinsicHeight();
            imageIntrinsicWidth = mDrawable.getIntrinsicWidth();

            if (width == 0) {
                width = imageIntrinsicWidth;
                initialWidth = width;
            }

            if (height == 0) {
                height = imageIntrinsicHeight;
                initialHeight = height;
            }

            // The drawable is bounded to its intrinsic size. The matrix, not the bounds, makes it
            // fit width by height on screen.
            mDrawable.setBounds(0, 0, imageIntrinsicWidth, imageIntrinsicHeight);

            resetScale();
        }
    }

    /**
     * Works only when the current drawable is a non-null BitmapDrawable; any other value makes the
     * cast or the call fail.
     */
    public Bitmap getImageBitmap() {
        return ((BitmapDrawable) mDrawable).getBitmap();
    }

    public void freeBitmap() {
        Drawable drawable = this.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            drawable.setCallback(null);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            // Recycle the bitmap if it is still alive and drop the drawable.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                this.setImageDrawable(null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs and always reports width by height, so the parent layout
        // cannot resize this view.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();

            if (bitmap != null && bitmap.isRecycled()) {
                // The bitmap was recycled; reset the drawable to show nothing.
                setImageDrawable(null);
                return;
            }
        }

        canvas.save();

        // The image pass omits the child scale, so the child factors stretch only children and the
        // drawing bitmap, not this view's own image.
        updateMatrix(MatrixSettings.NO_CHILD_SCALE);
        canvas.concat(mMatrix);

        Drawable background = getBackground();
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }

        // If we have a drawable, draw it.
        if (mDrawable != null) {
            mDrawable.draw(canvas);
        }

        // Restore
        canvas.restore();

        // If selected, and option is set, draw outline
        if (this.isSelected() && showBorder && !this.layer.getName().equals("border")) {
            RectF drawRect = this.getBorderRect();
            canvas.drawRect(drawRect, mOutlinePaint);
        }

        // Save for children
        canvas.save();

        // A second pass with scale, translate and rotate, so child views and the drawing overlay
        // move with the image.
        updateMatrix(MatrixSettings.CHILD_SCALE);
        canvas.concat(mMatrix);

        dispatchDraw(canvas);
        // While the "draw" layer is active the bitmap is wiped and every stored stroke plus the
        // one in progress is replayed each frame, so undo and redo take effect. Otherwise the
        // bitmap keeps its last content.
        if (dragLayout != null && dragLayout.getActiveLayer() != null
                && dragLayout.getActiveLayer().getName().equals("draw")) {
            if (canvasBitmap != null) {
                canvasBitmap.eraseColor(0);
                // draw existing paths
                for (MyPath p : paths) {
                    drawCanvas.drawPath(p.mPath, p.mPaint);
                }
                drawCanvas.drawPath(drawPath, drawPaint);
            }
        }

        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
        }

        // Restore
        canvas.restore();
    }

    /**
     * The first call creates a blank transparent bitmap. Later calls stretch the existing drawing
     * to the new size instead of clearing it.
     */
    public void initDrawImageBitmap(int width, int height) {
        if (canvasBitmap == null) {
            canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(canvasBitmap);
        } else {
            canvasBitmap = Bitmap.createScaledBitmap(canvasBitmap, width, height, true);
            drawCanvas.setBitmap(canvasBitmap);
        }
    }

    /**
     * Drops the drawing bitmap, canvas, picker and layout references. initDrawImageBitmap must run
     * again before drawing, and setDragLayout before undo, redo or clearing.
     */
    public void clearMem() {
        logger.info("Clearing Mem");
        colorPicker = null;
        canvasBitmap = null;
        drawCanvas = null;
        paths.clear();
        dragLayout = null;
    }

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    /**
     * Converts a size in dp to pixels for the current screen, e.g. 10 dp at a density of 2 gives
     * 20 px. lastBrushSize is not changed.
     */
    public void setBrushSize(float newSize) {
        // TypedValue to convert selected size into pixels
        float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize,
                getResources().getDisplayMetrics());
        brushSize = pixelAmount;
        drawPaint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize) {
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    public void setErase(boolean isErase) {
        erase = isErase;
        if (erase) {
            // CLEAR mode makes strokes remove pixels from the drawing bitmap. Full alpha makes the
            // removal complete.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawPaint.setMaskFilter(null);
            drawPaint.setAlpha(0xff);
        } else {
            drawPaint.setXfermode(null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnStatement;
        float touchX = event.getX();
        float touchY = event.getY();

        // The brush takes the picker's current colour on every event, so a colour change applies
        // from the next stroke.
        if (drawPaint != null && colorPicker != null) {
            drawPaint.setColor(colorPicker.getSelectedColor());
        }

        // Each case checks for the "draw" layer and breaks only when it is active. Otherwise
        // control falls through the later cases to default, which hands the event to the parent
        // class's handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (dragLayout != null && dragLayout.getActiveLayer() != null
                        && dragLayout.getActiveLayer().getName().equals("draw")) {
                    touch_start(touchX, touchY);
                    colorPicker.setVisibility(View.INVISIBLE);
                    dragLayout.invalidate();
                    returnStatement = true;
                    break;
                }
            case MotionEvent.ACTION_UP:
                if (dragLayout != null && dragLayout.getActiveLayer() != null
                        && dragLayout.getActiveLayer().getName().equals("draw")) {
                    touch_up();
                    dragLayout.invalidate();
                    colorPicker.setVisibility(View.VISIBLE);
                    returnStatement = true;
                    break;
                }
            case MotionEvent.ACTION_MOVE:
                if (dragLayout != null && dragLayout.getActiveLayer() != null
                        && dragLayout.getActiveLayer().getName().equals("draw")) {
                    touch_move(touchX, touchY);
                    dragLayout.invalidate();
                    returnStatement = true;
                    break;
                }
            // While drawing, unlisted actions such as cancel return false. Outside drawing mode
            // every action reaches super.
            default:
                if (dragLayout != null && dragLayout.getActiveLayer() != null
                        && dragLayout.getActiveLayer().getName().equals("draw")) {
                    returnStatement = false;
                } else {
                    returnStatement = super.onTouchEvent(event);
                }
        }

        return returnStatement;
    }

    /**
     * Starting a stroke empties the redo list, so strokes undone earlier cannot come back after
     * new drawing.
     */
    private void touch_start(float x, float y) {
        undonePaths.clear();
        drawPath.reset();
        drawPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves from the previous point to the midpoint of the previous and new points, which
            // smooths the line. Example: mX = 10 and x = 16 give dx = 6 ≥ 4 and an end point at
            // 13.
            drawPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            dragLayout.invalidate();
            mX = x;
            mY = y;
        }
    }

    /**
     * Closes the stroke at the last point and draws it into the bitmap. It requires drawCanvas,
     * which initDrawImageBitmap creates.
     */
    private void touch_up() {
        // In erase mode the stroke is not committed to the canvas here
        if (!erase) {
            drawPath.lineTo(mX, mY);
            drawCanvas.drawPath(drawPath, drawPaint);
        }
        // The paint is copied so later colour, size or erase changes do not alter this stored
        // stroke.
        MyPath path = new MyPath(this.drawPath, new Paint(drawPaint));
        this.paths.add(path);
        // A fresh Path is needed because touch_start resets drawPath; reusing it would erase the
        // stroke just stored.
        drawPath = new Path();
    }

    /**
     * Wipes the bitmap and both stroke lists, so cleared strokes cannot be redone. It needs the
     * canvas and dragLayout to be set.
     */
    public void clearDrawing() {
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvasBitmap.eraseColor(0);
        paths.clear();
        undonePaths.clear();
        dragLayout.invalidate();
    }

    /**
     * Moves the newest stroke to the redo list. The bitmap is rebuilt from paths on the next draw,
     * and nothing happens when no strokes remain.
     */
    public void onClickUndo() {
        if (paths.size() > 0) {
            undonePaths.add(paths.remove(paths.size() - 1));
            dragLayout.invalidate();
        }
    }

    public void onClickRedo() {
        if (undonePaths.size() > 0) {
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            dragLayout.invalidate();
        }
    }

    public float getAngle() {
        return mRotationDegrees;
    }

    public void resetRotation() {
        mRotationDegrees = 0f;
    }

    /**
     * Applies a relative turn by subtracting the delta, so a positive value turns the other way
     * from setRotation. It does nothing when rotatable is false.
     */
    public void setAngle(float angleFactor) {
        if (rotatable) {

            this.mRotationDegrees -= angleFactor;
            // Java % keeps the sign of the angle, so values stay between -360 and 360 exclusive.
            // Example: 350 - (-20) = 370, which becomes 10.
            this.mRotationDegrees = mRotationDegrees % 360f;

            this.rotated = true;
        }
    }

    /**
     * Sets an absolute angle, reduced the same way as setAngle, and marks the view rotated;
     * nothing changes when rotatable is false.
     */
    @Override
    public void setRotation(float rotation) {
        if (rotatable) {
            this.mRotationDegrees = rotation % 360f;
            this.rotated = true;
        }
    }

    public void setChildXScale(float scale) {
        this.mChildXScale = scale;
    }

    public void setChildYScale(float scale) {
        this.mChildYScale = scale;
    }

    /**
     * Multiplies the size by scaleFactor about the view's centre. Example: intrinsic 400x300,
     * mScaleFactor 0.5, size 200x150 and factor 1.2 give newScale 0.6, size 240x180 and mScale
     * 1.2.
     */
    public void setScale(float scaleFactor) {
        float newScale = Math.max(MIN_SCALE_FACTOR, Math.min(mScaleFactor * scaleFactor,
                MAX_SCALE_FACTOR));

        // The minimum of 100 px stops the view from shrinking out of reach. Once width and height
        // both sit at the minimum, further shrinking is refused.
        int newWidth = Math.max(minWidth, (int) (imageIntrinsicWidth * newScale));
        int newHeight = Math.max(minHeight, (int) (imageIntrinsicHeight * newScale));

        // The step is applied only if both sides change, the clamped scale differs, and mScale
        // times the factor stays below 10. Otherwise all state is left as it was.
        if (newWidth != width && newHeight != height && newScale != mScaleFactor
                && !(mScale * scaleFactor >= MAX_VIEW_SCALE_FACTOR)) {

            mScaleFactor = newScale;
            mScale *= scaleFactor;
            mScale = Math.max(MIN_SCALE_FACTOR, Math.min(mScale, MAX_VIEW_SCALE_FACTOR));

            this.scaled = true;

            // Adjust new width and height to be even
            newWidth += (newWidth % 2);
            newHeight += (newHeight % 2);

            // Half of the growth is taken off left/top so the centre stays fixed. In the example,
            // 40 and 30 extra pixels move left by 20 and top by 15.
            int xDiff = newWidth - width;
            int yDiff = newHeight - height;

            // xDiff / 2 is integer division, so an odd difference is cut toward zero before
            // Math.round, e.g. 41 gives 20.
            int halfDiffX = Math.round(xDiff / 2);
            int halfDiffY = Math.round(yDiff / 2);

            this.left -= halfDiffX;
            this.top -= halfDiffY;

            this.width = newWidth;
            this.height = newHeight;

            setMeasuredDimension(width, height);

            this.invalidate();

            // Children get the new left/top as their parent offset after the recentring shift.
            applyFunctionToLayers(parentOffsetFunction);
        }
    }
}
