package com.fenvebex.controls;

/**
 * An image entry of an IImageList. The list only passes it around, so it has no members.
 */
public interface IImage {
}
