// Stand-in for the pull-to-refresh library's base view (com.handmark.pulltorefresh.library, not served as a jar):
// a vertical layout holding a refresh header above a real list view. A drag down while the list is at its top,
// or setRefreshing(), shows the header and calls the refresh listener; onRefreshComplete() hides the header again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final FrameLayout mHeader;
	private final ProgressBar mProgress;
	private final TextView mIndicator;
	private final int mTouchSlop;
	private final int mRefreshHeight;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mShowIndicator = true;
	private boolean mRefreshing = false;
	private boolean mPulling = false;
	private float mDownX;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshHeight = Math.round(56 * getResources().getDisplayMetrics().density);

		mHeader = new FrameLayout(context);
		mProgress = new ProgressBar(context);
		mProgress.setVisibility(View.GONE);
		mHeader.addView(mProgress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mIndicator = new TextView(context);
		mIndicator.setText("\u2193");
		mIndicator.setVisibility(View.GONE);
		mHeader.addView(mIndicator, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		// The layout's attributes (divider, selector, columns...) belong to the list; the id stays with this view.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(android.R.id.list);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Whether the arrow shows in the header while the list is pulled. */
	public void setShowIndicator(boolean showIndicator) {
		mShowIndicator = showIndicator;
	}

	/** Shows the refresh header and calls the refresh listener, as a completed pull does. */
	public final void setRefreshing() {
		if (mRefreshing) return;
		mRefreshing = true;
		mIndicator.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		setHeaderHeight(mRefreshHeight);
		if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(this);
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mProgress.setVisibility(View.GONE);
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			// Only a mainly downward drag, while the list cannot scroll further up, is a pull.
			if (!mRefreshing && dy > mTouchSlop && dy > Math.abs(event.getX() - mDownX) && !mRefreshableView.canScrollVertically(-1)) {
				mPulling = true;
				mIndicator.setVisibility(mShowIndicator ? View.VISIBLE : View.GONE);
			}
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reached directly when the list leaves a touch unhandled (an empty list), so a pull can start here too.
		if (!mPulling && !onInterceptTouchEvent(event)) return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
		int pulled = Math.max(0, Math.round((event.getY() - mDownY) / 2));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(Math.min(pulled, mRefreshHeight));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			mIndicator.setVisibility(View.GONE);
			if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= mRefreshHeight) setRefreshing();
			else setHeaderHeight(0);
			break;
		}
		return true;
	}

	private void setHeaderHeight(int height) {
		LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
		params.height = height;
		mHeader.setLayoutParams(params);
	}
}
