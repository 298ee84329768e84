package com.valdedex.effects_sdk;

/**
 * What a pack or item button shows: its thumbnail and whether its files are all on the device.
 */
interface ButtonData {
    String getThumbUrl();

    boolean hasAllAssets();
}
