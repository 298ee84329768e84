/*
 * Parses a binary curve file into up to four lists of points. The file holds a 16-bit version,
 * then a curve count, then for each curve a point count followed by point pairs, all read as
 * big-endian shorts and scaled by 1/255 into 0..1. Parsing runs once from the constructor when a
 * path is given, and the getters hand back the resulting lists. A list stays empty when the file
 * can't be opened, a read fails, or the file holds fewer curves.
 */
package com.valdedex.effects_sdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/*
 Reader for Photoshop curve files (.acv)
 */
class GPUImageACVFile {
    protected String path;

    /**
     * Curves are filled in file order: composite first, then red, green and blue. Each starts
     * empty, so a curve absent from the file reads as an empty list.
     */
    protected ArrayList<CGPoint> rgbCompositeCurvePoints = new ArrayList<CGPoint>();
    protected ArrayList<CGPoint> redCurvePoints = new ArrayList<CGPoint>();
    protected ArrayList<CGPoint> greenCurvePoints = new ArrayList<CGPoint>();
    protected ArrayList<CGPoint> blueCurvePoints = new ArrayList<CGPoint>();

    /**
     * A null path skips parsing and leaves all four curves empty.
     */
    public GPUImageACVFile(String curveFile, Context context) {
        path = curveFile;
        if (curveFile != null)
            read(context);
    }

    protected void read(Context context) {

        BufferedInputStream stream = null;
        // An IOException while parsing jumps past the assignments at the end, so every curve keeps
        // its earlier value.
        try {

            InputStream is;
            try {
                is = new FileInputStream(this.path);
            } catch (Exception e) {
                // file cannot be opened: keep the default curves
                return;
            }

            stream = new BufferedInputStream(is);

            byte []curveData = new byte[2];
            // Every field is read two bytes at a time and decoded by ByteBuffer, whose default
            // byte order is big-endian.
            stream.read(curveData, 0, 2);
            // version, unused
            ByteBuffer.wrap(curveData).getShort();

            stream.read(curveData, 0, 2);
            short total_curves_count = ByteBuffer.wrap(curveData).getShort();
            // Maps stored 0..255 values into 0..1; for example 255 becomes 1.0 and 128 about
            // 0.502.
            float pointRate = 1.0f / 255.0f;
            ArrayList <ArrayList <CGPoint> > tempCurves = new ArrayList <ArrayList <CGPoint> >();

            boolean eof = false;

            // Setting eof inside the point loop also ends this loop, so no later curves are read.
            for (int i = 0; i < total_curves_count && !eof; ++i) {
                int bytesRead = stream.read(curveData, 0, 2);
                // Only an end-of-stream result of -1 stops reading here; the curves already
                // collected are still assigned below.
                if (bytesRead != 2 && bytesRead == -1)
                {
                    break;
                }
                short point_count = ByteBuffer.wrap(curveData).getShort();
                ArrayList<CGPoint> arr = new ArrayList<CGPoint>();

                for (int j = 0; j < point_count; ++j) {
                    bytesRead = stream.read(curveData, 0, 2);
                    if (bytesRead != 2 && bytesRead == -1)
                    {
                        eof = true;
                        break;
                    }
                    // Each point stores its output (y) before its input (x).
                    short y = ByteBuffer.wrap(curveData).getShort();
                    bytesRead = stream.read(curveData, 0, 2);
                    if (bytesRead != 2 && bytesRead == -1)
                    {
                        eof = true;
                        break;
                    }
                    short x = ByteBuffer.wrap(curveData).getShort();

                    arr.add(new CGPoint(x * pointRate, y * pointRate));
                }

                // A curve cut short by end of stream is still added, holding the points read
                // before the cut.
                tempCurves.add(arr);
            }
            // Curves beyond the fourth are ignored.
            if (tempCurves.size() > 0)
                rgbCompositeCurvePoints = tempCurves.get(0);
            if (tempCurves.size() > 1)
                redCurvePoints = tempCurves.get(1);
            if (tempCurves.size() > 2)
                greenCurvePoints = tempCurves.get(2);
            if (tempCurves.size() > 3)
                blueCurvePoints = tempCurves.get(3);

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            // Closing the buffered stream also closes the file stream beneath it; errors on close
            // are ignored.
            if (stream != null)
            {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

    }

    public ArrayList<CGPoint> getBlueCurvePoints() {
        return blueCurvePoints;
    }

    public ArrayList<CGPoint> getGreenCurvePoints() {
        return greenCurvePoints;
    }

    public ArrayList<CGPoint> getRedCurvePoints() {
        return redCurvePoints;
    }

    public ArrayList<CGPoint> getRgbCompositeCurvePoints() {
        return rgbCompositeCurvePoints;
    }

}
