package com.fenvebex.activities;

/**
 * Shows the message of the day: the page given in the "url" extra, opened as WebViewer opens it.
 */
public class MotdWebViewer extends WebViewer {
}
