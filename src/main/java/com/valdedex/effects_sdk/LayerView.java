/*
 * Holds DragImage, DragText and ordinary views in named, sorted layers, and does its own
 * measuring, layout, drawing and hit testing by walking those layers rather than the ViewGroup's
 * child list. createLayer makes the new layer active, and addDragView and addView then put views
 * into a layer, deselecting the previous image or text and selecting the new one. Measure, layout
 * and draw skip invisible layers and GONE children. Ordinary views get FrameLayout-style gravity
 * placement, while drag objects are placed at their own positions and draw themselves onto the
 * canvas. Hit tests look only in the active layer and prefer the current selection, and
 * createLayoutBitmap runs measure, layout and draw into an off-screen bitmap.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * This class is used to compose different layouts that make up a preset.
 * All of the {@link DragText} and {@link DragImage} objects get drawn, moved
 * within this class
 * 
 */
class LayerView extends ViewGroup implements Parent {

    /**
     * Interface used to apply a function to an object type
     */
    public static interface ApplyFunction {
        /**
         * applyFunctionToLayers and applyFunctionToCurrentLayer call this for each non-GONE
         * DragImage they visit; the next method is called for each non-GONE DragText.
         */
        public void apply(DragImage dragImage);
        public void apply(DragText dragText);
    }
    /**
     * Sorted by Layer's own ordering, so iteration order here is the order in which layers are
     * measured, laid out and drawn; a layer that compares equal to one already present is not
     * added again.
     */
    protected Set<Layer> layers = new TreeSet<Layer>();//layer is sortable
    /**
     * Target of addDragView, and the only layer searched by the hit tests and
     * applyFunctionToCurrentLayer; null until createLayer, setActiveLayer or addDragView sets one.
     */
    protected Layer activeLayer;
    /**
     * Kept in step with selectImage, cleared when its view is removed, and checked first by
     * getDragObject.
     */
    protected DragImage currentImage;//the currently selected image
    /**
     * Selected text, managed by selectText and checked first by getDragText.
     */
    protected DragText currentText;
    private static final int DEFAULT_CHILD_GRAVITY = Gravity.TOP | Gravity.LEFT;
    /**
     * Filled during onMeasure with non-drag children whose width or height is MATCH_PARENT;
     * cleared at the start of every pass so it never holds views from an earlier measure.
     */
    protected final ArrayList<View> mMatchParentChildren = new ArrayList<View>(1);
    /**
     * Scratch rectangle reused by getRect, getImageRect and calculateRegion to avoid allocating on
     * each call.
     */
    protected Rect hitRect = new Rect();
    /**
     * Also returned by calculateRegion, so a value an earlier caller holds is overwritten by the
     * next call.
     */
    protected RectF clipRect = new RectF();
    public LayerView(Context context) {
        super(context);
        init();
    }

    public LayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Run by all three constructors; empty here, and a subclass override runs during construction,
     * before that subclass's own field initializers.
     */
    protected void init(){
        
    }

    /**
     * As the root parent this view reports an identity transform, scale 1 and rotation 0, with its
     * own left and top as its position.
     */
    @Override
    public float getScale() {
       return 1.0f;
    }
    
    @Override
    public float getRotation() {
        return 0.0f;
    }

    @Override
    public int getLeftPosition() {
        return getLeft();
    }
    
    @Override
    public int getTopPosition() {
        return getTop();
    }
    
    /**
     * Moves r from this view's coordinates into its parent's by adding its left and top: for a
     * view at (10, 20), (0, 0, 5, 5) becomes (10, 20, 15, 25).
     */
    @Override
    public void offsetRect(RectF r){
        r.offset(getLeft(), getTop());
    }
    
    /**
     * getHitRect gives the bounds in parent coordinates: a 100 by 50 view at left 10, top 20
     * yields (10, 20, 110, 70).
     */
    @Override
    public void getRect(RectF r){
        getHitRect(hitRect);
        r.set(hitRect.left, hitRect.top, hitRect.right, hitRect.bottom);
    }
    
    /**
     * Uses the same hit rect but anchors left and top at zero, so the example above gives (0, 0,
     * 110, 70).
     */
    @Override
    public void getImageRect(RectF r) {
        getHitRect(hitRect);
        r.set(0, 0, hitRect.right, hitRect.bottom);
    }


    /**
     * Returns the shared clipRect field itself, filled with the current hit rect.
     */
    @Override
    public RectF calculateRegion(){
        getHitRect(hitRect);
        clipRect.set(hitRect.left, hitRect.top, hitRect.right, hitRect.bottom);        
        return clipRect;
    }
    
    /**
     * Does nothing: this view applies no matrix to itself.
     */
    @Override
    public void setMatrix(Matrix matrix, EnumSet<MatrixSettings.MatrixType> matrixSettings){
        
    }
    
    /**
     * Apply the given function to all the layers
     * @param applyFunction the function to apply
     */
    public void applyFunctionToLayers(ApplyFunction applyFunction){
        // Visits every layer, including ones that are not visible, unlike measure, layout and
        // drawing; only children with visibility GONE are skipped.
        for(Layer layer : layers){
            for(View child: layer.getChildren()){
                if(child.getVisibility() != View.GONE && (child instanceof DragImage)){
                    applyFunction.apply((DragImage)child);
                }

                if(child.getVisibility() != View.GONE && (child instanceof DragText)){
                    applyFunction.apply((DragText)child);
                }
            }
        }
    }
    
    /**
     * Apply the given function to all the views to the current layer
     * @param applyFunction the function to apply
     */
    public void applyFunctionToCurrentLayer(ApplyFunction applyFunction){
        // Does nothing when no layer is active.
        if(activeLayer != null){
            for(View child: activeLayer.getChildren()){
                if(child.getVisibility() != View.GONE && (child instanceof DragImage)){
                    applyFunction.apply((DragImage)child);
                }

                if(child.getVisibility() != View.GONE && (child instanceof DragText)){
                    applyFunction.apply((DragText)child);
                }
            }
        }
    }
    
    /**
     * Create a new layer with a name and make it the active layer. We also need
     * the layer index so that they can be drawn at different levels of depth.
     * @param name the name of the layer
     * @param index the index of the layer
     * @return the layer to draw
     */
    public Layer createLayer(String name, int index){
        //keep a list of the layers that are to be added
        Layer layer = new Layer(name, index);
        // The layer becomes active at once, but nothing is invalidated or laid out until a view is
        // added.
        layers.add(layer);
        activeLayer = layer;
        return layer;
    }
    
    /**
     * Adds the layer without changing the active layer; TreeSet ignores a layer that compares
     * equal to one already present.
     */
    public void addLayer(Layer layer){
        layers.add(layer);
    }
    
    public void setActiveLayer(Layer layer){
        this.activeLayer = layer;
        invalidate();
    }
    
    public Layer getActiveLayer(){
        return this.activeLayer;
    }

    public void selectImage(DragImage image){
        // Deselects the previous image only when a different one is being selected, so reselecting
        // the same image leaves it selected; passing null deselects the current image and clears
        // the reference.
        if(this.currentImage != null && this.currentImage != image){
            this.currentImage.setSelected(false);
        }
        this.currentImage = image;
        if(this.currentImage != null && !this.currentImage.isSelected()){
            this.currentImage.setSelected(true);
        }
    }

    /**
     * Same rules as selectImage, applied to text.
     */
    public void selectText(DragText text){
        if(this.currentText != null && this.currentText != text){
            this.currentText.setSelected(false);
        }
        this.currentText = text;
        if(this.currentText != null && !this.currentText.isSelected()){
            this.currentText.setSelected(true);
        }
    }
    
    /**
     * Sets the flag on every non-GONE image and text in all layers; deselecting also clears
     * currentImage so the next hit test does not favour it.
     */
    public void setAllSelected(final boolean selected){
        applyFunctionToLayers(new ApplyFunction() {
            @Override
            public void apply(DragImage dragImage) {
                dragImage.setSelected(selected);
            }

            @Override
            public void apply(DragText dragText) {
                dragText.setSelected(selected);
            }
        });
        if(!selected) currentImage = null;
        invalidate();
    }
    
    /**
     * Add a view to the active layer
     * @param child
     */
    public void addDragView(DragImage child){
        // Deselects any current image before the new one is added so the previous image does not
        // stay selected.
        if (currentImage != null) {
            selectImage( null);
        }
        // With no active layer, a layer named Base with index 1 is created and made active so the
        // image always has a layer.
        if(this.activeLayer == null){
            this.activeLayer = new Layer("Base", 1);
            addLayer(this.activeLayer);
        }
        
        // The image goes into the layer only and is not attached through ViewGroup.addView; it is
        // still measured, laid out and drawn because those passes walk the layers.
        activeLayer.addChild(child);
        this.currentImage = child;
        this.currentImage.setLayer(activeLayer);
        // Links the image back to its layer and to this view before it is selected.
        this.currentImage.setParentView(this);
        selectImage( this.currentImage);
        invalidate();
    }
    
    /**
     * Add the view to the specified layer
     * @param child
     * @param layer
     */
    public void addView(View child, Layer layer) {
        // A null child is ignored.
        if(child != null){
            if (currentImage != null) {
                selectImage( null);
            }

            // Children without params get the default LinearLayout params; since checkLayoutParams
            // accepts only FrameLayout params, ViewGroup converts them through
            // generateLayoutParams(p), which is what lets onLayout cast to
            // FrameLayout.LayoutParams.
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
                                
            }
            // Index -1 appends the child to the end of the ViewGroup's own list; drawing order
            // still comes from the layers.
            super.addView(child, -1, params);
            // When a drag object joins a layer whose first child is a different DragImage, that
            // first child is deselected.
            if(layer != null && ((child instanceof DragImage) || (child instanceof DragText))){
                View currentChild = layer.getChild(0);
                if(currentChild != null && (currentChild instanceof DragImage) && currentChild != child){
                    currentChild.setSelected(false);
                }
            }

            // Added to the layer only after the ViewGroup attach; with a null layer the view stays
            // attached but outside every layer, so the layer-driven measure, layout and draw skip
            // it.
            if(layer != null) {
                layer.addChild(child);
            }

             
            // A DragImage becomes the selected image unless its layer is named border, and a
            // DragText always becomes the selected text; for a DragImage, layer must be non-null
            // here because its name is read.
            if(child instanceof DragImage){
                this.selectImage( null);//deselect the current image
                DragImage dragImage = (DragImage) child;
                dragImage.setLayer(layer);
                dragImage.setParentView(this);
                if (!layer.getName().equals("border")){//anything but a border can be selected.
                    this.selectImage( dragImage);
                }           
            }else if(child instanceof DragText){
                this.selectText( null);//deselect the current text
                DragText dragText = (DragText) child;
                dragText.setLayer(layer);
                dragText.setParentView(this);
                this.selectText( dragText);
            }
            
            requestLayout();
            invalidate();
        }
        
    }

    @Override
    public void removeAllViews() {
        // Clears the selection and every layer before detaching all views, so the layer passes
        // have nothing left to walk.
        currentImage = null;
        layers.clear();
        super.removeAllViews();
    }
    
    /**
     * Free the bitmaps in all the layers
     */
    public void freeBitmaps(){
        // Releases each non-GONE image's bitmap through DragImage.freeBitmap; text objects and
        // GONE images are left untouched.
        applyFunctionToLayers(new ApplyFunction() {
            @Override
            public void apply(DragImage dragImage) {
                dragImage.freeBitmap();
            }

            @Override
            public void apply(DragText dragText) {
                
            }
        });
    }
    
    public void removeAllViews(Layer fromlayer) {
        // The single-argument removeView only detaches from the ViewGroup, so the layer's list is
        // not edited during iteration. The layer is emptied afterwards instead. A removed view is
        // no longer the current image or text.
        for (View v : fromlayer.getChildren()){
            if(currentImage == v){
                currentImage = null;
            }
            if(currentText == v){
                currentText = null;
            }
            removeView(v);
        }
        fromlayer.removeAll();
        requestLayout();
        invalidate();
    }

    public void removeView(View view, Layer fromlayer) {
        if(view != null){
            // Clears the current image and text references so a removed view is never returned by
            // getCurrentImage, getDragText or hit tests.
            if(currentImage == view){
                currentImage = null;
            }
            if(currentText == view){
                currentText = null;
            }
             // fromlayer must be non-null; the view leaves the layer list first and then the
             // ViewGroup.
             fromlayer.removeChild(view);
            super.removeView(view);
               
             requestLayout();
             invalidate();
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only FrameLayout params pass, so every view attached through addView ends up with
        // FrameLayout params that carry gravity and margins.
        return p instanceof FrameLayout.LayoutParams;
    }
    

    /**
     * Params inflated from XML become FrameLayout params as well, keeping layout_gravity available
     * to onLayout.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FrameLayout.LayoutParams(p);
    }
    
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
       // These LinearLayout params fail checkLayoutParams and are converted to FrameLayout params
       // when a view is attached.
       return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Wrap-content margin params that measureChildWithMargins assigns to a child that has none.
     */
    protected ViewGroup.MarginLayoutParams generateLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
   
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures children of visible layers only; ordinary views set this view's wanted size,
        // while drag objects are measured but never change it, since they are placed at their own
        // positions.
        int count = 0;
        int maxHeight = 0;
        int maxWidth = 0;

        // Find out how big everyone wants to be
        final boolean measureMatchParentChildren =
            MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ||
            MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        // A MATCH_PARENT child can only get its final size once this view's size is known, which
        // is uncertain when either spec is not EXACTLY, so such children are collected for a
        // second pass.
        mMatchParentChildren.clear();
        
        for(Layer layer : layers){
            if(layer.isVisible()){
                for (View child : layer.getChildren()) {
                    if (child.getVisibility() != GONE && !(child instanceof DragImage) && !(child instanceof DragText)) {
                        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                        maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                        maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                        if (measureMatchParentChildren) {
                            final LayoutParams lp = child.getLayoutParams();
                            if (lp.width == LayoutParams.MATCH_PARENT ||
                                    lp.height == LayoutParams.MATCH_PARENT) {
                                mMatchParentChildren .add(child);
                            }
                        }
                    } else if (child.getVisibility() != GONE && ((child instanceof DragImage) || (child instanceof DragText))) {
                        // Drag objects get measured sizes for layoutChild but do not count toward
                        // maxWidth or maxHeight.
                        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    }
                    
                }
            }  
        }
        
        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        // Example: a widest child of 300 with 10 padding on each side gives 320, which is then
        // raised to the suggested minimum and limited by the spec through resolveSize, so AT_MOST
        // 250 gives 250.
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        int widthSize = resolveSize(maxWidth, widthMeasureSpec);
        int heightSize = resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        count = mMatchParentChildren.size();
        // The second pass runs only when more than one MATCH_PARENT child was collected, so a
        // single such child keeps its first measurement.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                final View child = mMatchParentChildren.get(i);
                final MarginLayoutParams lp = (MarginLayoutParams)
                        child.getLayoutParams();
                int childWidthMeasureSpec;
                int childHeightMeasureSpec;

                if (lp.width == LayoutParams.MATCH_PARENT) {
                    // A matching dimension is forced EXACTLY to the space left inside padding and
                    // margins: a measured width of 400, padding 10 plus 10 and margins 5 plus 5
                    // give 370.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() -
                            getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin,
                            MeasureSpec.EXACTLY);
                } else {
                    // The other dimension is measured again from the parent spec minus padding and
                    // margins, as in the first pass.
                    childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                            getPaddingLeft() + getPaddingRight() +
                                    lp.leftMargin + lp.rightMargin,
                                    lp.width);
                }

                if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() -
                            getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin,
                            MeasureSpec.EXACTLY);
                } else {
                    childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                            getPaddingTop() + getPaddingBottom() +
                                    lp.topMargin + lp.bottomMargin,
                                    lp.height);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }
    
    /**
     * Like the ViewGroup version, but a child without params first gets wrap-content margin
     * params; getChildMeasureSpec removes padding, margins and the used amount from the parent
     * spec, so AT_MOST 500 with padding 20, margins 10 and WRAP_CONTENT gives AT_MOST 470.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
            int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Params that are present must be MarginLayoutParams, or this cast throws.
        MarginLayoutParams lp = 
                (MarginLayoutParams) child.getLayoutParams();
        if(lp == null){
            lp = generateLayoutParams();
            child.setLayoutParams(lp);
        }
        
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                        + heightUsed, lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child space is the area inside padding, in this view's own coordinates, so right minus
        // left is the width.
        final int parentLeft = getPaddingLeft();
        final int parentRight = right - left - getPaddingRight();
        final int parentTop = getPaddingTop();
        final int parentBottom = bottom - top - getPaddingBottom();
        // Ordinary children of visible layers are placed by gravity as in FrameLayout; drag
        // objects go to their own positions through layoutChild.
        for(Layer layer : layers){
            if(layer.isVisible()){
                for (View child : layer.getChildren()) {
                    if (child.getVisibility() != GONE && !(child instanceof DragImage) && !(child instanceof DragText)) {
                        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

                        final int width = child.getMeasuredWidth();
                        final int height = child.getMeasuredHeight();

                        int childLeft = parentLeft;
                        int childTop = parentTop;
                        
                        // Gravity -1 means none was set, and the child then goes to the top left.
                        int gravity = lp.gravity;
                        if (gravity == -1) {
                            gravity = DEFAULT_CHILD_GRAVITY;
                        }

                        if (gravity != -1) {
                            final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                            final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                            switch (horizontalGravity) {
                                case Gravity.CENTER_HORIZONTAL:
                                    // Centers within the padded area, then shifts by the
                                    // difference of the margins: parentLeft 0, parentRight 300,
                                    // width 100 and no margins give a left of 100.
                                    childLeft = parentLeft + (parentRight - parentLeft - width) / 2 +
                                    lp.leftMargin - lp.rightMargin;
                                    break;
                                case Gravity.RIGHT:
                                    // Right-aligned: the right edge sits rightMargin inside the
                                    // padded right edge.
                                    childLeft = parentRight - width - lp.rightMargin;
                                    break;
                                 default:
                                    // Any other horizontal value, including LEFT, places the child
                                    // leftMargin past the left padding.
                                    childLeft = parentLeft + lp.leftMargin;
                            }

                            switch (verticalGravity) {
                                case Gravity.CENTER_VERTICAL:
                                    // Same centering vertically: parentTop 0, parentBottom 200 and
                                    // height 50 give a top of 75.
                                    childTop = parentTop + (parentBottom - parentTop - height) / 2 +
                                    lp.topMargin - lp.bottomMargin;
                                    break;
                                case Gravity.BOTTOM:
                                    childTop = parentBottom - height - lp.bottomMargin;
                                    break;
                                default:
                                    childTop = parentTop + lp.topMargin;
                            }
                        }
                        // The measured size is used unchanged; gravity only picks the position.
                        child.layout(childLeft, childTop, childLeft + width, childTop + height);
                    } else if (child.getVisibility() != GONE && ((child instanceof DragImage) || (child instanceof DragText))) {
                       layoutChild(child);
                    }
                }
            } 
        }
    }
    
    /**
     * Use this method in order to draw to a canvas.
     * @param c the canvas to draw to
     */
    public void drawToCanvas(Canvas c){
        // Calls dispatchDraw directly, so the view's background is not drawn and no clip is
        // applied.
        dispatchDraw(c);
    }

    public void drawToCanvas(Canvas c, Rect r){
        // save and restore bracket the clip, so r limits only this drawing and the canvas is left
        // in the state the caller had.
        c.save();
        c.clipRect(r);
        // Same walk as dispatchDraw: visible layers in set order and children in list order, with
        // later ones painted over earlier ones.
        long drawingTime = getDrawingTime();
        for(Layer layer : layers){
            if(layer.isVisible()){
                for(View child : layer.getChildren()){
                    if(child.getVisibility() != GONE && ((child instanceof DragImage) || (child instanceof DragText))){
                        //drag objects draw themselves
                        if(child instanceof DragImage){
                            ((DragImage)child).onDraw(c);
                        }else{
                            ((DragText)child).onDraw(c);
                        }

                    }else if(child.getVisibility() != GONE){
                        //other views are drawn as regular children
                        drawChild(c, child, drawingTime);
                    }
                }
            }

        }

        c.restore();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatchDraw(Canvas c) {
        // Draws by layers instead of the ViewGroup's child list; drag objects paint straight onto
        // the canvas through their onDraw, so drawChild's translation to child bounds is not
        // applied to them, while other views go through drawChild.
        long drawingTime = getDrawingTime();
        for(Layer layer: layers){
            if(layer.isVisible()){
                for(View child: layer.getChildren()){
                    if(child.getVisibility() != GONE && ((child instanceof DragImage) || (child instanceof DragText))){
                        //drag objects draw themselves
                        if(child instanceof DragImage){
                            ((DragImage)child).onDraw(c);
                        }else{
                            ((DragText)child).onDraw(c);
                        }

                    }else if(child.getVisibility() != GONE){
                        //other views are drawn as regular children
                        drawChild(c, child, drawingTime);
                    }
                }
            }
        }
    }
    
    public Bitmap createLayoutBitmap(int w, int h){
    	// Clears the selection state of the current image before drawing; it stays deselected
    	// afterwards.
    	if(currentImage != null){//disable the current image
            currentImage.setSelected(false);
        }
        Bitmap bitmap;
            //to create a  bitmap of the preset properly, we need to measure and layout first, then draw it to canvas

            if(w < 96 && h < 96){
                //too small: draw into a minimum sized bitmap without layout
                bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                // Both sides under 96 pixels: draws into a 96 by 96 bitmap using the present
                // layout, with no measure or layout pass; w = 50, h = 200 does not qualify and
                // takes the other branch.
                Canvas canv = new Canvas(bitmap);
                this.dispatchDraw(canv);
                
            }else{
                // Otherwise the view is measured at exactly w by h and laid out at (0, 0), so
                // children are placed for the requested size before the bitmap of that size is
                // drawn; the caller owns the returned bitmap.
                int w_measure = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                int h_measure = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                this.requestLayout();
                this.invalidate();
                this.measure(w_measure, h_measure);
                this.layout(0, 0, w, h);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canv = new Canvas(bitmap);
                this.dispatchDraw(canv);
            }
       
        return bitmap;
    }

    /**
     * Keeps the measured size and places the child at the padding offset plus its own position, so
     * padding 8 and a left position of 40 give a left of 48; other views keep their current left
     * and top, shifted by padding.
     */
    protected void layoutChild(View child){
        final int width = child.getMeasuredWidth();
        final int height = child.getMeasuredHeight();
        int childLeft,childTop;
        childLeft = getPaddingLeft();
        childTop = getPaddingTop();
        if(child instanceof DragImage){
            childLeft += ((DragImage)child).getLeftPosition();
            childTop += ((DragImage)child).getTopPosition();

        }else if (child instanceof DragText){
            childLeft += ((DragText)child).getLeftPosition();
            childTop += ((DragText)child).getTopPosition();

        }else{
            childLeft += child.getLeft();
            childTop += child.getTop();
        }
        child.layout(childLeft, childTop, childLeft + width, childTop + height);


    }


    /**
     * Move a view to the top of the layout
     *
     * @param dragObject the view to move to the top
     */
    protected void moveToTop(View dragObject, Layer layer){
        // Children later in a layer's list are drawn later and so on top; removing and re-adding
        // the view moves it to the end, and nothing changes if it is already last or layer is
        // null.
        if (layer != null) {
            //find the top most child; if it isn't the given view, move the view to the top
            View topDragObject = layer.getChild(layer.getChildCount() - 1);

            if(topDragObject != dragObject){
                layer.removeChild(dragObject);
                layer.addChild(dragObject);

                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Searches only the active layer; the current image wins whenever the point hits it, even if
     * it is not movable, and otherwise the first visible, movable DragImage in list order is
     * returned, which is the lowest one drawn. Returns null when nothing is hit or no layer is
     * active.
     */
    public DragImage getDragObject(int mX, int mY){
        DragImage current = null;
        //if the current drag view is hit, we want that object to move first
        if(currentImage != null && currentImage.containsPoint(mX, mY)){
            return currentImage;

        }else {
            //find the first visible, movable drag object that is hit
            if(activeLayer != null){
                for (View child : activeLayer.getChildren()) {
                    if(child instanceof DragImage){
                        current = (DragImage)child;
                        if (current.getVisibility() != GONE && current.isMovable() && current.containsPoint(mX, mY) ) {
                            return current;
                        }
                    }
                }
            }

            //otherwise ask each visible image for a nested drag object that is hit
            if(activeLayer != null){
                for (View child : activeLayer.getChildren()) {
                    if(child instanceof DragImage){
                        current = (DragImage) child;
                        if(current.getVisibility() != GONE)	{
                            // This nested search runs only after no top-level image matched, and
                            // it does not check isMovable here.
                            current = current.getDragObject(mX, mY);
                            if(current !=null){
                                return  current;
                            }
                        }
                    }
                }
            }
           current = null;
        }
        return current;
    }

    public DragText getCurrentText(){
        return currentText;
    }

    /**
     * Same order as getDragObject, applied to text: the current text first, then movable visible
     * texts in the active layer, then texts nested in visible DragImages through getDragText.
     */
    public DragText getDragText(int mX, int mY){
        DragText current = null;

        //if the current drag view is hit, we want that object to move first
        if(this.currentText != null && this.currentText.containsPoint(mX, mY) ){
            return this.currentText;
        }else{
            if(activeLayer != null){
                for(View child : activeLayer.getChildren()){
                    if(child instanceof DragText){
                        current = (DragText)child;

                        if(current.getVisibility() != GONE && current.isMovable() && current.containsPoint(mX, mY)){
                            return current;
                        }
                    }
                }
            }

            if(activeLayer != null){
                for(View child : activeLayer.getChildren()){
                    if(child instanceof DragImage){
                        DragImage current_child = (DragImage) child;
                        if(current_child.getVisibility() != GONE)	{
                            current = current_child.getDragText(mX, mY);
                            if(current != null){
                                return current;
                            }
                        }
                    }
                }
            }
            current = null;
        }
        return current;

    }

    public DragImage getCurrentImage(){
        return currentImage;
    }

    /**
     * Returns the nested current image of the first visible DragImage in the active layer that has
     * one; if none has one it falls back to currentImage, and with no active layer it returns null
     * even when currentImage is set.
     */
    public DragImage getActiveLayerCurrentImage(){
        if (activeLayer != null) {
            for (View current : activeLayer.getChildren()) {
                if (current.getVisibility() != GONE && (current instanceof DragImage)) {
                    DragImage dragImage = (DragImage) current;
                    if(dragImage.getCurrentImage() != null){
                        return dragImage.getCurrentImage();
                    }
                }
            }
            return currentImage;
        }
        
        return null;
    }


}
