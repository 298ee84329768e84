package com.fenvebex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenvebex.common.OnRearrangeListener;

/**
 * Grid of square tiles, three to a row, in the order of its child views. A tap on a tile is
 * reported to the OnItemClickListener with the tile's position. A long press lifts the tile under
 * the finger; it follows the finger while the other tiles make room, and on release it is moved to
 * the position it was dropped on, which is reported to the OnRearrangeListener as (from, to).
 */
public class DraggableGridView extends ViewGroup {
	private static final int COLUMNS = 3;

	private OnRearrangeListener _OnRearrangeListener = null;
	private AdapterView.OnItemClickListener _OnItemClickListener = null;
	private int _CellSize = 0;
	private int _Gap = 0;
	private int _TouchSlop = 0;
	// Index of the lifted tile and of the position it would drop on; -1 while nothing is dragged
	private int _Dragged = -1;
	private int _Target = -1;
	private float _DownX, _DownY, _LastX, _LastY;
	private boolean _Moved = false;

	private Runnable _StartDrag = new Runnable() {
		public void run() {
			StartDrag();
		}
	};

	public DraggableGridView(Context context) {
		super(context);
		Init(context);
	}

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(context);
	}

	private void Init(Context context) {
		_Gap = Math.round(2 * context.getResources().getDisplayMetrics().density);
		_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		_OnRearrangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		_OnItemClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		_CellSize = width / COLUMNS;
		int tileSpec = MeasureSpec.makeMeasureSpec(Math.max(0, _CellSize - 2 * _Gap), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(tileSpec, tileSpec);
		}
		int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		setMeasuredDimension(width, resolveSize(rows * _CellSize, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int tile = Math.max(0, _CellSize - 2 * _Gap);
		for (int i = 0; i < getChildCount(); i++) {
			int left, top;
			if (i == _Dragged) {
				left = Math.round(_LastX) - tile / 2;
				top = Math.round(_LastY) - tile / 2;
			} else {
				int slot = Slot(i);
				left = (slot % COLUMNS) * _CellSize + _Gap;
				top = (slot / COLUMNS) * _CellSize + _Gap;
			}
			getChildAt(i).layout(left, top, left + tile, top + tile);
		}
	}

	/**
	 * The cell a tile shows in: its own, or the next one over while the lifted tile is held
	 * between its old and its new position.
	 */
	private int Slot(int index) {
		if (_Dragged == -1 || _Target == -1) {
			return index;
		}
		if (_Dragged < _Target && index > _Dragged && index <= _Target) {
			return index - 1;
		}
		if (_Target < _Dragged && index >= _Target && index < _Dragged) {
			return index + 1;
		}
		return index;
	}

	/**
	 * The position of the cell at (x, y), or -1 where there is no tile.
	 */
	private int IndexAt(float x, float y) {
		if (_CellSize == 0 || x < 0 || y < 0 || x >= _CellSize * COLUMNS) {
			return -1;
		}
		int index = ((int) y / _CellSize) * COLUMNS + (int) x / _CellSize;
		return index < getChildCount() ? index : -1;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The lifted tile is drawn last, above the others
		if (_Dragged == -1 || _Dragged >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return _Dragged;
		}
		return i >= _Dragged ? i + 1 : i;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Touches on the tiles are handled by the grid
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_LastX = event.getX();
		_LastY = event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				_DownX = _LastX;
				_DownY = _LastY;
				_Moved = false;
				if (IndexAt(_DownX, _DownY) != -1) {
					postDelayed(_StartDrag, ViewConfiguration.getLongPressTimeout());
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (_Dragged != -1) {
					int target = IndexAt(_LastX, _LastY);
					if (target != -1) {
						_Target = target;
					}
					requestLayout();
				} else if (Math.abs(_LastX - _DownX) > _TouchSlop || Math.abs(_LastY - _DownY) > _TouchSlop) {
					_Moved = true;
					removeCallbacks(_StartDrag);
				}
				break;
			case MotionEvent.ACTION_UP:
				removeCallbacks(_StartDrag);
				if (_Dragged != -1) {
					StopDrag();
				} else if (!_Moved) {
					int index = IndexAt(_LastX, _LastY);
					if (index != -1 && _OnItemClickListener != null) {
						_OnItemClickListener.onItemClick(null, getChildAt(index), index, index);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(_StartDrag);
				if (_Dragged != -1) {
					// Put back where it was
					_Target = _Dragged;
					StopDrag();
				}
				break;
		}
		return true;
	}

	private void StartDrag() {
		_Dragged = IndexAt(_DownX, _DownY);
		if (_Dragged == -1) {
			return;
		}
		_Target = _Dragged;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		requestLayout();
	}

	private void StopDrag() {
		int from = _Dragged;
		int to = _Target;
		_Dragged = -1;
		_Target = -1;
		if (to != -1 && to != from) {
			View child = getChildAt(from);
			removeViewAt(from);
			addView(child, to);
			if (_OnRearrangeListener != null) {
				_OnRearrangeListener.onRearrange(from, to);
			}
		}
		requestLayout();
		invalidate();
	}
}
