/*
 * Reads text files packed in a zip archive that is stored as a raw Android resource. readString
 * opens the resource anew on each call and wraps it in a buffered zip stream. It then walks the
 * entries until one matches the requested name and reads that entry's bytes into a string before
 * closing. setupInputStream must run before findEntry or readStringEntry, because both read the
 * shared assetInputStream field.
 */
package com.valdedex.effects_sdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ResourceFileManager {

    protected Context context;
    protected int rawResourceId;
    protected ZipInputStream assetInputStream;
    protected BufferedInputStream bufferedInputStream;

    public ResourceFileManager(Context context, int rawResourceId) {
        this.context = context;
        this.rawResourceId = rawResourceId;
    }

    protected void close() {
        try {
            assetInputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns null when the resource stream is null, when no entry matches, or when reading fails;
     * exceptions are swallowed and the stream is always closed in finally.
     */
    public String readString(String name) {
        String text = null;
        InputStream stream = context.getResources().openRawResource(rawResourceId);
        if (stream != null) {
            try {
                setupInputStream(stream);
                ZipEntry entry = findEntry(name);
                if (entry != null) {
                    text = readStringEntry();
                }
            } catch (Exception e) {
            } finally {
                close();
            }
        }
        return text;
    }

    /**
     * Each getNextEntry call skips the data of the entry before it. On a match, the zip stream is
     * left at the start of that entry's data, which readStringEntry then reads. The match ignores
     * case, so a request for "Shader.GLSL" finds an entry named "shader.glsl".
     */
    protected ZipEntry findEntry(String name) {
        try {
            ZipEntry entry;
            while ((entry = assetInputStream.getNextEntry()) != null) {
                if (name.equalsIgnoreCase(entry.getName())) {
                    return entry;
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    protected void setupInputStream(InputStream stream) {
        // Avoids wrapping a stream that is already buffered in a second buffer.
        if (stream instanceof BufferedInputStream) {
            bufferedInputStream = (BufferedInputStream) stream;
        } else {
            bufferedInputStream = new BufferedInputStream(stream);
        }
        assetInputStream = new ZipInputStream(bufferedInputStream);
    }

    private String readStringEntry() {
        int bufLen = 1024;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufLen];

        try {
            // Reads in 1024-byte chunks until the zip stream reports -1 at the end of the current
            // entry. A 2500-byte entry is therefore read as 1024, 1024 and 452 bytes before the
            // -1.
            for (int bytesReadCount = assetInputStream.read(buffer); true; bytesReadCount = assetInputStream.read(buffer)) {
                if (bytesReadCount == -1) {
                    break;
                }
                baos.write(buffer, 0, bytesReadCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The bytes are decoded with the platform default charset.
        return new String(baos.toByteArray());
    }
}
