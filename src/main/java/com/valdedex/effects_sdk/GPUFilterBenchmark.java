/*
 * Measures GPU filter speed by decoding an image, showing it in a dialog that cannot be cancelled,
 * and running four filters on it one after another in an endless chain. Each completion callback
 * shows the output, logs the running average time per filter since the start, and queues the next
 * filter. A failure is logged and queues nothing, which ends the chain.
 */
package com.valdedex.effects_sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Date;

class GPUFilterBenchmark {
    static R1Logger logger = new R1Logger("LMT");
    /**
     * Completed renders so far; it picks the next filter and divides the elapsed time.
     */
    private long mCount;
    private ImageView mIv;
    private GPUFilterDefinition[] mTestFilters;
    private GPUFilterRunner mRunner;
    private long mStartTime;

    public void benchmark(Context context, String pathName) {
        Bitmap input = ImageUtils.createBitmap(pathName);
        logger.debug("Benchmarking " + input.getWidth() + "x" + input.getHeight() + " image");
        mRunner = GPUFilterRunner.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        mIv = new ImageView(context);
        mIv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mIv.setImageBitmap(input);
        builder.setView(mIv);
        builder.setCancelable(false);
        builder.show();



        // The two size-aware filters get the input dimensions so their per-pixel offsets match
        // this image.
        mTestFilters = new GPUFilterDefinition[]{ new ToonFilter(input.getWidth(), input.getHeight()),
                new GPUImageSketchFilter(input.getWidth(), input.getHeight()), new SepiaFilter(),
                new GPUImagePinchFilter()};
        // Start of the whole run, not of each filter, so the logged figure is a running average.
        mStartTime = new Date().getTime();
        runTestFilter(input);
    }

    private void runTestFilter(final Bitmap input) {
        // run all the filters sequentially

        int filterIdx = (int) (mCount % mTestFilters.length);
        // The index cycles through the array, for example with a count of 5 and four filters it is
        // 5 % 4 = 1, the sketch filter.
        final GPUFilterDefinition filter = mTestFilters[filterIdx];
        mRunner.run(input, filter,
                new GPUFilterRunner.Callback() {
                    @Override
                    public void onRenderComplete(Bitmap output) {
                        // Incremented before use, so the division below never divides by zero; for
                        // example 10 renders in 2500 ms logs 250 average ms.
                        mCount++;
                        mIv.setImageBitmap(output);
                        logger.debug(String.format("Completed filter %d (%d average ms)", mCount,
                                (int) ((new Date().getTime() - mStartTime) / mCount)));
                        // Queued from the main-thread callback, so only one benchmark request is
                        // pending at a time.
                        runTestFilter(input);
                    }
                    @Override
                    public void onFail(String reason) {
                        logger.debug("Fail filter " + mCount + " " + reason);
                    }
                });
    }
}
