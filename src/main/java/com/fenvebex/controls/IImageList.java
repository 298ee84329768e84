/*
 * Declares a Parcelable list of IImage entries. Callers can count it, index it, look entries up by
 * Uri or by the bucket id map, and remove them. open takes a ContentResolver, and checkThumbnail
 * may throw IOException.
 */
package com.fenvebex.controls;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    int getCount();
    boolean isEmpty();
    IImage getImageAt(int i);
    IImage getImageForUri(Uri uri);
    HashMap<String, String> getBucketIds();
    int getImageIndex(IImage image);
    void open(ContentResolver cr);
    void close();
	public boolean removeImage(IImage image);
	public boolean removeImageAt(int index);
    void checkThumbnail(int n)  throws IOException;
    void deactivate();
}
