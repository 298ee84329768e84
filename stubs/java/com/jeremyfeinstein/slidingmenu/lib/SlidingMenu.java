// Stand-in for the SlidingMenu library's view (com.jeremyfeinstein.slidingmenu.lib, not served as a jar): the content
// view lies on top of a left menu and a secondary (right) menu; opening a menu shows its panel and moves the content
// aside, leaving the behind offset of it in view. Menus open and close by the calls below, by a sideways drag (as the
// touch mode allows) and by a tap on the content beside an open menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY = 2;

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mContent;
	private final int mTouchSlop;
	private final int mTouchMargin;
	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mShowing = SHOWING_CONTENT;
	private int mBehindOffset = 0;
	private int mShadowWidth = 0;
	private Drawable mShadow;
	private float mFadeDegree;
	private OnOpenListener mOpenListener;
	private OnOpenListener mSecondaryOpenListener;
	private OnCloseListener mCloseListener;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTouchMargin = Math.round(48 * getResources().getDisplayMetrics().density);
		mMenu = addPanel(ALIGN_PARENT_LEFT);
		mSecondaryMenu = addPanel(ALIGN_PARENT_RIGHT);
		mContent = addPanel(ALIGN_PARENT_LEFT);
		mContent.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		mMenu.setVisibility(View.GONE);
		mSecondaryMenu.setVisibility(View.GONE);
		setWillNotDraw(false);
	}

	private FrameLayout addPanel(int alignRule) {
		FrameLayout panel = new FrameLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(alignRule);
		addView(panel, params);
		return panel;
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setMenu(View view) {
		mMenu.removeAllViews();
		mMenu.addView(view);
	}

	public void setSecondaryMenu(int layoutResId) {
		mSecondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, true);
	}

	/** LEFT: one menu on the left; RIGHT: one menu on the right; LEFT_RIGHT: the menu on the left and the secondary one on the right. */
	public void setMode(int mode) {
		mMode = mode;
		LayoutParams params = (LayoutParams) mMenu.getLayoutParams();
		params.addRule(ALIGN_PARENT_LEFT, mode == RIGHT ? 0 : RelativeLayout.TRUE);
		params.addRule(ALIGN_PARENT_RIGHT, mode == RIGHT ? RelativeLayout.TRUE : 0);
		requestLayout();
	}

	/** Where a sideways drag on the content may open a menu: anywhere, near the edges only, or nowhere. */
	public void setTouchModeAbove(int touchMode) {
		mTouchMode = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much of the content stays in view beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** The library fades the menu while it slides; panels switch at once here, so the degree is only kept. */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		mSecondaryOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void toggle() {
		if (mShowing == SHOWING_CONTENT) showMenu();
		else showContent();
	}

	public void showMenu() {
		if (mShowing == SHOWING_MENU) return;
		show(SHOWING_MENU);
		if (mOpenListener != null) mOpenListener.onOpen();
	}

	public void showSecondaryMenu() {
		if (mMode != LEFT_RIGHT || mShowing == SHOWING_SECONDARY) return;
		show(SHOWING_SECONDARY);
		if (mSecondaryOpenListener != null) mSecondaryOpenListener.onOpen();
	}

	public void showContent() {
		if (mShowing == SHOWING_CONTENT) return;
		show(SHOWING_CONTENT);
		if (mCloseListener != null) mCloseListener.onClose();
	}

	private void show(int showing) {
		mShowing = showing;
		mMenu.setVisibility(showing == SHOWING_MENU ? View.VISIBLE : View.GONE);
		mSecondaryMenu.setVisibility(showing == SHOWING_SECONDARY ? View.VISIBLE : View.GONE);
		placeContent();
	}

	private void placeContent() {
		int menuWidth = Math.max(0, getWidth() - mBehindOffset);
		boolean menuOnLeft = mShowing == SHOWING_MENU && mMode != RIGHT;
		mContent.setTranslationX(mShowing == SHOWING_CONTENT ? 0 : menuOnLeft ? menuWidth : -menuWidth);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		mMenu.getLayoutParams().width = menuWidth;
		mSecondaryMenu.getLayoutParams().width = menuWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		placeContent();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShowing == SHOWING_CONTENT || mShadow == null || mShadowWidth <= 0) return;
		int edge = Math.round(mContent.getTranslationX());
		if (edge > 0) mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
		else mShadow.setBounds(getWidth() + edge, 0, getWidth() + edge + mShadowWidth, getHeight());
		mShadow.draw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mDragging = false;
			// A touch on the content beside an open menu belongs to the menu: it closes it.
			return mShowing != SHOWING_CONTENT && onContent(mDownX);
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - mDownX);
			if (dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY) && mayDrag()) mDragging = true;
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Also reached without interception, when no child takes the touch: follow the drag here then.
		if (event.getActionMasked() != MotionEvent.ACTION_UP) onInterceptTouchEvent(event);
		else {
			float dx = event.getX() - mDownX;
			if (!mDragging) {
				if (onContent(mDownX)) showContent();
			}
			else if (mShowing == SHOWING_CONTENT && dx > 0 && mMode != RIGHT) showMenu();
			else if (mShowing == SHOWING_CONTENT && dx < 0 && mMode == RIGHT) showMenu();
			else if (mShowing == SHOWING_CONTENT && dx < 0) showSecondaryMenu();
			else if (mShowing != SHOWING_CONTENT && (dx < 0) == (mContent.getTranslationX() > 0)) showContent();
			mDragging = false;
		}
		return true;
	}

	private boolean onContent(float x) {
		float left = mContent.getLeft() + mContent.getTranslationX();
		return x >= left && x < left + mContent.getWidth();
	}

	private boolean mayDrag() {
		if (mShowing != SHOWING_CONTENT) return true;
		if (mTouchMode == TOUCHMODE_FULLSCREEN) return true;
		return mTouchMode == TOUCHMODE_MARGIN && (mDownX < mTouchMargin || mDownX > getWidth() - mTouchMargin);
	}
}
