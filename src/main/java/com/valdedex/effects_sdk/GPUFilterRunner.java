/*
 * Runs GPU filters off screen on one dedicated thread that owns an EGL ES 2 context with a
 * 1024x1024 pbuffer surface. Callers queue requests through run from any thread; the render thread
 * takes them in priority order, draws each through the renderer (repeating the draw for each stage
 * of a multi-pass filter), reads the pixels into a new bitmap and hands the result to the callback
 * on the main thread. The runner is a lazily created singleton; a shutdown event on the bus stops
 * the loop, clears the singleton and destroys the EGL objects on the render thread.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.util.Log;

import com.valdedex.viamenative.JNIBridge;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.PriorityBlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GPUFilterRunner {
    /*
       FilterRunners:
        Renderer/Picture/bitmap + Filter = would run a render filter
        Queue controlled
     */



    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * Attribute key paired with the value 2 in eglCreateContext to ask for an ES 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 12440;
    /* Instance */
    private static GPUFilterRunner mInstance;

    /* Queue of requests */
    PriorityBlockingQueue<RenderRequest> mRenderQueue;
    /**
     * Written by the shutdown handler and read by the render loop, which run on different threads.
     */
    private volatile boolean mShutdown = false;
    private Thread mRenderThread;

    /* Bitmap and Dimensions */
    int mWidth; int mHeight;

    /* The renderer */
    WeakReference<GPUImageRenderer> mRenderer;
    /**
     * Strong reference that keeps the renderer alive, so the WeakReference in mRenderer is not
     * cleared while the runner exists.
     */
    private GPUImageRenderer mRendererHolder;

    /* Request currently being rendered */
    RenderRequest mCurrentRequest;

    /* OPENGL Stuff */
    EGL10 mEGL; EGLContext mEGLContext; EGLDisplay mEGLDisplay;
    /**
     * All configs that match ConfigAttribList; chooseConfig uses the first.
     */
    EGLConfig[] mEGLConfigs; EGLConfig mEGLConfig;
    EGLSurface mEGLSurface; GL10 mGL; /* OPENGL 1.0 */
    /**
     * Name of the thread that made the context current; rendering is done only when the calling
     * thread's name matches.
     */
    String mThreadOwner;
    /**
     * Asks for an ES 2 renderable config with 8-bit red, green, blue and alpha and no depth or
     * stencil bits.
     */
    static int[] ConfigAttribList = { EGL10.EGL_RENDERABLE_TYPE,
            EGL_OPENGL_ES2_BIT, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE,
            0, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE };


    


    /**
     * The width and height size the pbuffer. The constructor returns before the GL setup finishes;
     * requests queued meanwhile wait, because the queue exists before the thread starts.
     */
    private GPUFilterRunner(int width, int height) {
        mShutdown = false;
        mWidth = width; mHeight = height;
        mRenderQueue = new PriorityBlockingQueue<RenderRequest>();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Stored so the shutdown handler, running on another thread, can interrupt a
                // blocked take.
                mRenderThread = Thread.currentThread();
                initGLContext();
                mRendererHolder = new GPUImageRenderer();
                mRenderer = new WeakReference<GPUImageRenderer>(mRendererHolder);

                // register this render loop so it receives the shutdown event
                final Runnable renderLoop = this;
                // Registration goes through runOnMainThread; the inner Runnable itself is the
                // subscriber, so its onEffectsShutdown receives the event.
                R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().register(renderLoop);
                    }
                });

                // mShutdown is only checked between requests, and a shutdown interrupts take() so
                // the loop stops.
                while (!mShutdown) {
                    try {
                        // Blocks until a request arrives; an interrupt lands in the empty catch,
                        // and the loop then re-checks mShutdown.
                        RenderRequest request = mRenderQueue.take();
                        // Holding the runner's lock while rendering keeps clearRendererQueue from
                        // nulling mCurrentRequest in the middle of a request.
                        synchronized (GPUFilterRunner.this) {
                            mCurrentRequest = request;
                            // set the width
                            mRenderer.get().setRenderWidth(mCurrentRequest.inputBitmap.getWidth());
                            mRenderer.get().setRenderHeight(mCurrentRequest.inputBitmap.getHeight());
                            processFilterRequest();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // Teardown happens on the owning thread: the context is unbound first, then the
                // surface, the context and the display are released.
                mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
                mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
                mEGL.eglTerminate(mEGLDisplay);
            }

            @Subscribe
            public void onEffectsShutdown(Events.EffectsShutDown e) {
                // Unregistering first means a second shutdown event is not delivered to this loop.
                BusProvider.getInstance().unregister(this);
                mShutdown = true;
                synchronized (GPUFilterRunner.class) {
                    // Clears the singleton only if it is still this runner, so the next
                    // getInstance builds a fresh runner and thread; this uses the same class lock
                    // as getInstance.
                    if (mInstance == GPUFilterRunner.this) mInstance = null;
                }
                // Wakes the loop if it is waiting in take so it can see mShutdown and exit.
                mRenderThread.interrupt();
            }
        }).start();




    }

    /**
     * The class-level lock ensures only one runner and one render thread are created, always at
     * 1024x1024.
     */
    public static synchronized GPUFilterRunner getInstance() {
        if (mInstance == null) {
            mInstance = new GPUFilterRunner(1024, 1024);
        }
        return mInstance;
    }

    /**
     * Clears the rendering queue
     */
    public synchronized void clearRendererQueue() {
        // Drops the current request and the renderer's texture buffer; requests still in
        // mRenderQueue remain queued.
        mCurrentRequest = null;
        if (mRenderer != null && mRenderer.get().texBuffer != null)
            mRenderer.get().texBuffer = null;
    }

    /**
     * Processes a request. Sets the pipeline.
     */
    protected void processFilterRequest() {
        // Sets the input and filter, then calls the surface-created and surface-changed callbacks
        // for every request before drawing.
        mRenderer.get().setInputBitmap(mCurrentRequest.inputBitmap);
        mRenderer.get().setFilter(mCurrentRequest.filter);
        /** Notify the renderer that it's time to set up**/
        // make sure we're current
        if (Thread.currentThread().getName().equals(mThreadOwner)) {
            // Only the thread that made the context current can issue GL calls; on any other
            // thread nothing is rendered and no callback is sent.
            mRenderer.get().onSurfaceCreated(mGL, mEGLConfig);
            mRenderer.get().onSurfaceChanged(mGL, mWidth, mHeight);
            /* Render the bitmap */
            Bitmap bm = renderBitmap();
            // need to detect multi-stage filters and re-render for the next stage if necessary
            if (mCurrentRequest.filter instanceof GPUImageMultiPassFilter) {
                // For a filter with a max stage of 2 the first render is stage 0, then the loop
                // increments and renders stages 1 and 2, three draws in all.
                GPUImageMultiPassFilter mpf = (GPUImageMultiPassFilter) mCurrentRequest.filter;
                // A null bitmap, from a failed allocation, stops further stages and is reported as
                // a failure.
                while(bm != null && mpf.getActiveStage() < mpf.getMaxStage()) {
                    mpf.incrementStage();

                    // determine if override bitmap is necessary
                    Bitmap override = mpf.getOverrideBitmap(bm);
                    // Without an override, the renderer keeps its current input for the next
                    // stage.
                    if (override != null) {
                        mRenderer.get().setInputBitmap(override);
                    }
                    bm = renderBitmap();
                }
                // reset to stage 0 again
                mpf.reset();
                // The stage was reset just before this, so the same filter instance starts again
                // at stage 0 on its next request.
                sendRenderComplete(mCurrentRequest, bm);
            } else {
                sendRenderComplete(mCurrentRequest, bm);
            }

        }
    }

    /**
     * Runs the callback on the ui thread
     */
    private void sendRenderComplete(final RenderRequest req, final Bitmap bm) {
        // Callbacks always arrive on the main thread; a null bitmap turns into onFail with a fixed
        // message.
        R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (bm == null) req.callback.onFail("Unable to allocate the output bitmap.");
                else req.callback.onRenderComplete(bm);
            }
        });
    }

    /**
     * Must run on the render thread, because eglMakeCurrent binds the context to the calling
     * thread and mThreadOwner records that thread.
     */
    protected void initGLContext() {
        int[] version = new int[2];
        /* attributes */
        int[] attribList = { EGL10.EGL_WIDTH, mWidth, EGL10.EGL_HEIGHT,
                mHeight, EGL10.EGL_NONE };
        // No error checking performed, minimum required code to elucidate logic
        mEGL = (EGL10) EGLContext.getEGL();
        // Default display; the version array receives the major and minor EGL version.
        mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEGL.eglInitialize(mEGLDisplay, version);
        // The chosen config must be used for both the context and the pbuffer so they match.
        mEGLConfig = chooseConfig();

        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig,
                EGL10.EGL_NO_CONTEXT, new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        // The pbuffer is the off-screen target that onDrawFrame draws into and that the pixels are
        // read back from.
        mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig,
                attribList);
        mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface,
                mEGLContext);
        // The GL handle passed to the renderer's surface and draw callbacks.
        mGL = (GL10) mEGLContext.getGL();
        mThreadOwner = Thread.currentThread().getName();
    }

    /**
     * Queues the run request
     * Will take care of threads and everything
     */

    public void run(Bitmap bm, GPUFilterDefinition filter, Callback callback) {
        // Requests without a priority are queued as NORMAL.
        run(bm, filter, Priority.NORMAL, callback);
    }

    /**
     * Adding never blocks, since the priority queue is unbounded, and may be done from any thread.
     */
    public void run(Bitmap bm, GPUFilterDefinition filter, Priority priority, Callback callback) {
        mRenderQueue.add(new RenderRequest(bm, filter, priority, callback));
    }

    /**
     * Renders the current frame and reads it into a new bitmap
     */
    public Bitmap renderBitmap() {
        // Stays null if there is no renderer, if called off the owner thread, or if the bitmap
        // cannot be allocated.
        Bitmap bitmap = null;
        if (mRenderer != null) {
            if (Thread.currentThread().getName().equals(mThreadOwner)) {
                mRenderer.get().onDrawFrame(mGL);
                //create a bitmap
                try {
                    // The output bitmap takes the input bitmap's size, not the pbuffer's.
                    bitmap = ImageUtils.createBitmap(mCurrentRequest.inputBitmap.getWidth(), mCurrentRequest.inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                    return null;
                }

                // this is the copy to the bitmap required
                try {
                    // Native copy of the current frame's pixels into the bitmap; if the library
                    // cannot be linked the error is logged and the unfilled bitmap is returned.
                    JNIBridge.glReadPixelsToBitmap(bitmap);
                }
                catch(UnsatisfiedLinkError ule) {
                    Log.e("Link error", "Unable to load Viame lib to apply filters.");
                }

            }
        }
        return bitmap;
    }

    // this just chooses a config
    private EGLConfig chooseConfig() {

        int[] numConfig = new int[1];
        // The first call passes a null array only to count matching configs; the second call fills
        // an array of that size.
        mEGL.eglChooseConfig(mEGLDisplay, ConfigAttribList, null, 0, numConfig);
        int configSize = numConfig[0];
        mEGLConfigs = new EGLConfig[configSize];
        mEGL.eglChooseConfig(mEGLDisplay, ConfigAttribList, mEGLConfigs,
                configSize, numConfig);
        return mEGLConfigs[0];
    }


    /** Enum and Class and Interface **/

    interface Callback {
        /**
         * Both methods are invoked on the main thread by sendRenderComplete.
         */
        public void onRenderComplete(Bitmap output);
        public void onFail(String errorDetails);
    }
    /**
     * Declaration order matters: HIGH has the lower ordinal, so it sorts ahead of NORMAL in the
     * queue.
     */
    enum Priority {
        HIGH, NORMAL
    }
    protected static class RenderRequest implements Comparable<RenderRequest> {
        Bitmap inputBitmap;
        GPUFilterDefinition filter;
        Priority priority;
        /**
         * Creation time, used to serve requests of equal priority oldest first; Date has
         * millisecond resolution, so requests made in the same millisecond compare equal.
         */
        Date date;
        Callback callback;

        RenderRequest(Bitmap bitmap, GPUFilterDefinition filterDef, Priority p, Callback cb)
        {
            inputBitmap = bitmap;
            filter = filterDef;
            date = new Date();
            callback = cb;
            priority = p;
        }

        /**
         * A HIGH request queued later still comes before an earlier NORMAL one, because priority
         * is compared first and time only on a tie.
         */
        @Override
        public int compareTo(RenderRequest r1) {
            // prioritize by priority, then by time

            if (priority == r1.priority) {
                return date.compareTo(r1.date);
            } else {
                return priority.compareTo(r1.priority);
            }
        }
    }
}
