/*
 * A checkable button that holds two width:height pairs, a primary and a secondary, and uses its
 * checked state to pick one of them. Unchecked means primary and checked means secondary, both for
 * the getCurrent getters and for the "w:h" label written into an attached TextView. The setters
 * store a pair and then re-apply the present checked state, so the label always shows the current
 * pair.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

class CropSizeButton extends CompoundButton {

    protected int primaryWidth;
    protected int primaryHeight;

    protected int secondaryWidth;
    protected int secondaryHeight;

    protected TextView cropTextView;

    public CropSizeButton(Context context) {
        super(context);
    }

    public CropSizeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropSizeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCropTextView(TextView cropTextView) {
        this.cropTextView = cropTextView;
    }

    public int getPrimaryHeight() {
        return this.primaryHeight;
    }

    public void setPrimary(int primaryWidth, int primaryHeight) {
        this.primaryWidth = primaryWidth;
        this.primaryHeight = primaryHeight;
        invalidate();
        // Re-applying the unchanged checked state only refreshes the label; for example, unchecked
        // with primary 4 and 3 gives "4:3".
        setChecked(this.isChecked());
    }

    public int getPrimaryWidth() {
        return this.primaryWidth;
    }

    public int getSecondaryHeight() {
        return this.secondaryHeight;
    }

    public void toggle() {
        // A tap on an unselected button leaves the checked state alone; only a selected button
        // flips between its primary and secondary sizes.
        if (isSelected())
            setChecked(!isChecked());
    }

    public void setChecked(boolean isChecked) {

        // The label is written before the state changes; with no TextView attached, only the
        // checked state is updated.
        if (isChecked && this.cropTextView != null)
            this.cropTextView.setText(this.secondaryWidth + ":" + this.secondaryHeight);
        else if (this.cropTextView != null)
            this.cropTextView.setText(this.primaryWidth + ":" + this.primaryHeight);

        super.setChecked(isChecked);

    }

    public void setSecondary(int secondaryWidth, int secondaryHeight) {
        this.secondaryHeight = secondaryHeight;
        this.secondaryWidth = secondaryWidth;
        invalidate();
        setChecked(this.isChecked());
    }

    public int getSecondaryWidth() {
        return this.secondaryWidth;
    }

    /**
     * The checked state picks the pair: checked returns the secondary size, otherwise the primary.
     */
    public int getCurrentWidth() {
        return isChecked() ? this.secondaryWidth : this.primaryWidth;
    }

    public int getCurrentHeight() {
        return isChecked() ? this.secondaryHeight : this.primaryHeight;
    }
}
