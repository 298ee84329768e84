/*
 * Lets a child element read and update its container's placement: position, scale, rotation,
 * rectangles and a transform matrix built from selected matrix types.
 */
package com.valdedex.effects_sdk;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.EnumSet;

interface Parent {

    int getLeftPosition();

    int getTopPosition();

    void offsetRect(RectF rect);

    float getScale();

    void getRect(RectF imageRect);

    void getImageRect(RectF rect);

    float getRotation();

    RectF calculateRegion();

    void setMatrix(Matrix matrix, EnumSet<MatrixSettings.MatrixType> matrixTypes);

}
