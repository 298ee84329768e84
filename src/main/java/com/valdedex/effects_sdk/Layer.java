package com.valdedex.effects_sdk;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of views drawn at one depth of a LayerView. Layers sort by index, lower first, and
 * a layer's children draw in the order they were added.
 */
class Layer implements Comparable<Layer> {
    private final String name;
    private final int index;
    private boolean visible = true;
    private final List<View> children = new ArrayList<View>();

    public Layer(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The live list, not a copy.
     */
    public List<View> getChildren() {
        return children;
    }

    /**
     * Returns null when i is out of range, so getChild(0) on an empty layer is safe.
     */
    public View getChild(int i) {
        return (i >= 0 && i < children.size()) ? children.get(i) : null;
    }

    public int getChildCount() {
        return children.size();
    }

    public void addChild(View child) {
        children.add(child);
    }

    public void removeChild(View child) {
        children.remove(child);
    }

    public void removeAll() {
        children.clear();
    }

    /**
     * Layers with the same index compare equal, so a sorted set keeps only the first of them.
     */
    @Override
    public int compareTo(Layer other) {
        return index < other.index ? -1 : (index == other.index ? 0 : 1);
    }
}
