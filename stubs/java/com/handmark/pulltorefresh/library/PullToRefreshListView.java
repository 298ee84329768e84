// Stand-in for the pull-to-refresh library's list view (com.handmark.pulltorefresh.library): wraps a real ListView.
// As in the library, the list holds a header row of its own (the loading area), so list positions start at 1; and a
// context menu registered on this view gets the list's menu info (the long-pressed row).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new InternalListView(context, attrs);
		list.addHeaderView(new FrameLayout(context), null, false);
		return list;
	}

	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		return ((InternalListView) getRefreshableView()).MenuInfo();
	}

	static class InternalListView extends ListView {
		InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		ContextMenuInfo MenuInfo() {
			return getContextMenuInfo();
		}
	}
}
