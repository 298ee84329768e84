/*
 * Converts dp to pixels through ImageUtils, and asks the input method manager to show the soft
 * keyboard for a view.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small view helpers: dp to pixels, and the soft keyboard.
 */
class UIHelper {

    public static int toPx(Context context, float dp) {
        return ImageUtils.convertDpToPixel(dp, context);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and then no keyboard is requested.
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
