/*
 * Applies an ordered list of FilterAction steps to a bitmap, one after another through callbacks.
 * apply stores the caller's callback and passback and starts at the first action. Each action's
 * completion advances mCurrentAction and feeds its result bitmap to the next action, and after the
 * last one the caller receives the final bitmap with its passback. Parameter setters forward a
 * value to every action, and the has methods report whether any action's filter implements a given
 * interface. A custom filter group can append a Toon or TiltShift action.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

class ImageFilter {
	public enum ACTION_FAILURE_TYPE {
		MISSING_BITMAP,
		OUT_OF_MEMORY,
		OTHER
	}
	
	interface Callback {
		void onFilterDone(Bitmap result, Object sender);
		void onFilterFailed(ACTION_FAILURE_TYPE action);
	}
	
	protected String filterButtonFile;
	protected String mName;
	
	/**
	 * Live list of steps, run in order by applyNextAction.
	 */
	protected List<FilterAction> mActions;
	protected String customFilterGroup;

	protected boolean adjustmentAllowed = false;
	
	/**
	 * Handed back unchanged with the final bitmap, then cleared.
	 */
	protected Object mPassback;
	protected Callback mCallback;
	/**
	 * Index of the action now running; apply resets it to 0.
	 */
	protected int mCurrentAction;

    protected Item item;
	
	public ImageFilter() {
		mActions = new ArrayList<FilterAction>();
	}
	
	public ImageFilter(Item item) {
		this.mName = item.name;
		this.adjustmentAllowed = item.adjustment_allowed;
		// Uses a copy of the item's list. A null list becomes an empty one.
		this.mActions = new ArrayList<FilterAction>();
		if (item.actions != null) this.mActions.addAll(item.actions);
		// The group action is appended after the item's actions and is built with a null Context,
		// because the one-argument overload passes null.
		if (item.custom_filter_group != null && item.custom_filter_group.length() != 0)
			setCustomFilterGroup(item.custom_filter_group);
	}
	
	public void addAction(FilterAction action) {
		mActions.add(action);
	}
	
	/**
	 * Returns the live list, so changes to it change what apply runs.
	 */
	public List<FilterAction> getActions() {
		return mActions;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean isAdjustmentAllowed() {
		return adjustmentAllowed;
	}
	
	public void setAdjustmentAllowed(boolean adjustmentAllowed) {
		this.adjustmentAllowed = adjustmentAllowed;
	}
	
	public String getCustomFilterGroup() {
		return customFilterGroup;
	}

	/**
	 * Names are matched case-insensitively, and other names are only recorded. Each call appends a
	 * new action, so setting the same group twice adds it twice, and a null group throws a
	 * NullPointerException.
	 */
	public void setCustomFilterGroup(String group, Context context) {
        if (group.equalsIgnoreCase("smoothtoon")) {
            FilterAction filterAction = new FilterAction(context);
            filterAction.setType(FilterAction.FilterActionType.Toon);
            addAction(filterAction);
        } else if (group.equalsIgnoreCase("tiltshift")) {
            FilterAction filterAction = new FilterAction(context);
            filterAction.setType(FilterAction.FilterActionType.TiltShift);
            addAction(filterAction);
        }
        this.customFilterGroup = group;
	}

    public void setCustomFilterGroup(String group) {
        setCustomFilterGroup(group, null);
    }
	
	public String getFilterButtonFile() {
		return filterButtonFile;
	}
	
	public void setFilterButtonFile(String filterButtonFile) {
		this.filterButtonFile = filterButtonFile;
	}
	
	/**
	 * Removes the first action equal to the argument, if there is one.
	 */
	public void removeAction(FilterAction action) {
		mActions.remove(action);
	}

    protected void applyNextAction(final Bitmap bm, final int renderSize) {
        // This branch is also reached at once for an empty list, which hands the input bitmap
        // straight to the caller. Callback and passback are cleared only on success; a failure
        // leaves them set.
        if (mCurrentAction >= mActions.size()) {
            if (mCallback != null) mCallback.onFilterDone(bm, mPassback);
            mPassback = null;
            mCallback = null;
        } else {
            FilterAction action = mActions.get(mCurrentAction);
            // Example: with three actions, renderSize 150 and a last action of type Frame, actions
            // 1 and 2 both get renderFinalOutputBitmap true; at renderSize 200 only action 2 does.
            RendererOptions opts = new RendererOptions();

            //-- determine if we should render the final bitmap on this action
            if (mCurrentAction == mActions.size() - 1) {
                // this is the last action in the list, so render the final bitmap
                opts.renderFinalOutputBitmap = true;
            } else if (mCurrentAction == mActions.size() - 2) {
                // this is the second to last action; check whether the last action is a "Frame"
                if (renderSize < 200) {
                    FilterAction next = mActions.get(mCurrentAction + 1); // the last action
                    if ("Frame".equalsIgnoreCase(next.mActionType.name())) {
                        // small render and the last action is Frame, so render the final bitmap on this action
                        opts.renderFinalOutputBitmap = true;
                    } else {
                        opts.renderFinalOutputBitmap = false;
                    }
                } else {
                    // not a small render, so do not render final output bitmap yet
                    opts.renderFinalOutputBitmap = false;
                }

            } else {
                opts.renderFinalOutputBitmap = false;
            }

            action.apply(bm, renderSize, opts, new Callback() {
                @Override
                public void onFilterDone(Bitmap result, Object sender) {
                    // The index moves on only when an action succeeds, and recursion continues
                    // from the result bitmap with the same renderSize.
                    mCurrentAction++;
                    applyNextAction(result, renderSize);
                }

                @Override
                public void onFilterFailed(ACTION_FAILURE_TYPE action) {
                    // A failure stops the chain: no later action runs, and the index stays on the
                    // failed action.
                    if (mCallback != null) mCallback.onFilterFailed(action);
                }
            });
        }
    }
	
	/**
	 * The run state lives in fields, so starting a second apply before the first finishes replaces
	 * the first run's callback and passback.
	 */
	public void apply(final Bitmap bm, Object passback, int renderSize, Callback cb) {
		mPassback = passback;
		mCallback = cb;
	
		mCurrentAction = 0;
		
		 applyNextAction(bm, renderSize);
	}
	
	/**
	 * Resets each action only; the run index and the callback are left as they are.
	 */
	public void reset() {
		// reset all the actions
		for (FilterAction action : mActions) {
			action.reset();
		}
	}

	/**
	 * Forwards the value to every action, and the setters below do the same for their own
	 * parameter.
	 */
	public void setCenterPoint(float x, float y) {
		for (FilterAction action : mActions) {
			action.setCenterPoint(x, y);
		}
	}
	
	public void setRadius(float radius) {
		for (FilterAction action : mActions) {
			action.setRadius(radius);
		}
	}
	
	public void setAngle(float angle) {
		for (FilterAction action : mActions) {
			action.setAngle(angle);
		}	
	}
	
	public void setScale(float scale) {
		for (FilterAction action : mActions) {
			action.setScale(scale);
		}
	}
	
	public void setIntensity(float intensity) {
		for (FilterAction action : mActions) {
			action.setIntensity(intensity);
		}
	}
	
	/**
	 * Returns true as soon as any action's filter is an instance of the interface, and false for
	 * an empty list. The other has methods follow the same pattern.
	 */
	public boolean hasScale() {
		for (FilterAction action : mActions) {
			if (action.getFilter() instanceof ScaleFilter) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasRadius() {
		for (FilterAction action : mActions) {
			if (action.getFilter() instanceof RadialFilter) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasCenterPoint() {
		for (FilterAction action : mActions) {
			if (action.getFilter() instanceof CenteredFilter) {
				return true;
			}
		}
		
		return false;		
	}
	
	public boolean hasAngle() {
		for (FilterAction action : mActions) {
			if (action.getFilter() instanceof AngleFilter) {
				return true;
			}
		}
		
		return false;		
	}
	
	public boolean hasIntensity() {
		for (FilterAction action : mActions) {
			if (action.getFilter() instanceof IntensityFilter) {
				return true;
			}
		}
		
		return false;		
	}
}
