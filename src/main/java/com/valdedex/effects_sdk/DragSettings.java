package com.valdedex.effects_sdk;

/**
 * One undo entry of a DragImage or DragText: its geometry at the time of pushSettings.
 */
class DragSettings {
    float angle;
    float scaleFactor;
    float xScale;
    float yScale;
    int imageWidth;
    int imageHeight;
    int left;
    int top;
    int parentOffsetX;
    int parentOffsetY;
}
