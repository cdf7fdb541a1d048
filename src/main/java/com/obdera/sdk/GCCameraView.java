/*
 * Shows a camera preview under a transparent overlay that draws region outlines, and hands single
 * preview frames to a registered callback. When the camera surface becomes available, the view
 * opens the selected camera, configures it and starts two background threads. One thread polls
 * every 33 ms and, while the ready listener agrees and no request is pending, asks for one frame
 * that goes to the preview callback. The other redraws the overlay every 150 ms from the boxes
 * passed to setFormBox, which are held in static fields. Resuming, resizing and switching cameras
 * reopen the camera through startCamera, and pausing releases it through stopCamera.
 */
package com.obdera.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

public class GCCameraView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Number of overlay redraws a box set stays visible after setFormBox; at 150 ms per redraw
     * that is about 750 ms.
     */
    private static final int DISPLAY_COUNT = 5;
    private static final String LCAT = "GCCameraView";
    /**
     * Shared by all instances and guarded by mSyncObject. The first point of entry 0 holds the
     * source frame width and height, and each later entry is an outline of three or four points in
     * that frame's coordinates.
     */
    private static Point[][] mFormBox = null;
    /**
     * Redraws left for the current box set; setFormBox resets it to DISPLAY_COUNT and the
     * rendering thread counts it down.
     */
    private static int mDisplayBoxCount = DISPLAY_COUNT;
    private static Object mSyncObject = new Object();
    private ImageThread mImageGrabber;
    /**
     * Preview size of the open camera; it stays null until the first one-shot frame after each
     * open.
     */
    public Camera.Size mImageSize;
    private RenderingThread mRenderThread;
    private int mSelectedCamera;
    private Camera.PreviewCallback pvCallback = null;
    private ScanReadyCallbackListener mScanReadyCB = null;
    private boolean mIsBackCamera = true;
    private TextureView mDrawView = null;
    private TextureView mCameraView = null;
    private Camera mCamera = null;
    /**
     * True from startPreview until stopPreview or stopCamera; getImageData only requests frames
     * while it is set.
     */
    private boolean inPreview = false;
    /**
     * Set once a preview size within IMG_WIDTH x IMG_HEIGHT has been applied; without it,
     * startPreview never starts the camera preview.
     */
    private boolean cameraConfigured = false;
    /**
     * Upper bound for the chosen preview size, tried in both orientations.
     */
    private final int IMG_WIDTH = 1920;
    private final int IMG_HEIGHT = 1080;
    /**
     * False while a one-shot frame request is pending, so the grabber thread never queues a second
     * one. It is set back to true when the frame arrives or when the threads resume.
     */
    private boolean mOneShotReady = true;
    /**
     * Stops startupCamera from running twice without a stopCamera in between.
     */
    private boolean mCameraStarted = false;
    /**
     * Static, so the last computed display orientation is shared by all instances.
     */
    private static int mCameraRotation = 0;

    /**
     * Redraws the box overlay on the draw view about every 150 ms until stopped; while paused it
     * blocks on mPauseLock.
     */
    private static class RenderingThread extends Thread {
        private final TextureView mSurface;
        private volatile boolean mRunning = true;
        Path mDrawPath = new Path();
        Paint mPaintShape = new Paint();
        /**
         * Scaled vertices of the outline being drawn, reused across boxes and frames.
         */
        private int[] x = new int[4];
        private int[] y = new int[4];
        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        public RenderingThread(TextureView surface) {
            this.mSurface = surface;
            this.mPaintShape.setColor(Color.GREEN);
            this.mPaintShape.setStyle(Paint.Style.STROKE);
            this.mPaintShape.setStrokeWidth(7.0f);
        }

        public void onPause() {
            synchronized (this.mPauseLock) {
                this.mPaused = true;
            }
        }

        public void onResume() {
            synchronized (this.mPauseLock) {
                this.mPaused = false;
                this.mPauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            // The pause check runs inside the lock, so a resume's notifyAll cannot slip in between
            // reading mPaused and waiting.
            while (this.mRunning && !Thread.interrupted()) {
                synchronized (this.mPauseLock) {
                    if (!this.mPaused && this.mRunning && !Thread.interrupted()) {
                        performDraw();
                    }
                    // The wait also ends when mRunning clears, which stopRendering pairs with
                    // onResume so a paused thread wakes and exits.
                    while (this.mPaused && !Thread.interrupted() && this.mRunning) {
                        try {
                            this.mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // An interrupt thrown here clears the interrupt flag, so the loop ends through
                // mRunning, which stopRendering clears before interrupting.
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e2) {
                }
            }
        }

        private void performDraw() {
            // lockCanvas returns null when the surface is not ready, and that frame is skipped.
            Canvas canvas = this.mSurface.lockCanvas();
            if (canvas != null) {
                // Clears to transparent on every frame, so boxes vanish once the display count
                // runs out.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                try {
                    Point[][] formsWithBoundingBoxes = null;
                    // Only the array reference is read under the lock; its contents are read
                    // afterwards without it.
                    synchronized (GCCameraView.mSyncObject) {
                        formsWithBoundingBoxes = GCCameraView.mFormBox;
                    }
                    if (formsWithBoundingBoxes != null && GCCameraView.mDisplayBoxCount > 0) {
                        // Each frame that draws boxes uses up one count, so a box set is shown for
                        // at most DISPLAY_COUNT redraws.
                        GCCameraView.mDisplayBoxCount--;
                        int canvasWidth = canvas.getWidth();
                        int canvasHeight = canvas.getHeight();
                        // The first entry holds the source frame size used for scaling, not a box.
                        int width = formsWithBoundingBoxes[0][0].x;
                        int height = formsWithBoundingBoxes[0][0].y;
                        // Example: a 1920x1080 frame on a 1080x1920 canvas gives x_factor 0.5625
                        // and y_factor about 1.78, so point (800, 500) lands at (450, 888).
                        double x_factor = (double) canvasWidth / width;
                        double y_factor = (double) canvasHeight / height;
                        boolean firstBox = true;
                        for (Point[] pts : formsWithBoundingBoxes) {
                            if (firstBox) {
                                firstBox = false;
                            } else {
                                int i = 0;
                                while (true) {
                                    // At most four vertices are copied into the fixed arrays.
                                    if (i >= pts.length || i >= 4) {
                                        break;
                                    }
                                    this.x[i] = (int) (pts[i].x * x_factor);
                                    this.y[i] = (int) (pts[i].y * y_factor);
                                    i++;
                                }
                                this.mDrawPath.reset();
                                this.mDrawPath.moveTo(this.x[0], this.y[0]);
                                this.mDrawPath.lineTo(this.x[1], this.y[1]);
                                this.mDrawPath.lineTo(this.x[2], this.y[2]);
                                // Four points form a closed quadrilateral; any other count leaves
                                // an open path through the first three vertices.
                                if (pts.length == 4) {
                                    this.mDrawPath.lineTo(this.x[3], this.y[3]);
                                    this.mDrawPath.lineTo(this.x[0], this.y[0]);
                                }
                                canvas.drawPath(this.mDrawPath, this.mPaintShape);
                            }
                        }
                    }
                } finally {
                    // Posting in finally keeps the canvas from staying locked if drawing throws.
                    this.mSurface.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * Order matters: resuming first wakes a paused thread, clearing mRunning ends its loops,
         * and the interrupt cuts a wait or sleep short.
         */
        void stopRendering() {
            onResume();
            this.mRunning = false;
            interrupt();
        }
    }

    /**
     * Runs one autofocus pass when the device reports autofocus; it does nothing while no camera
     * is open.
     */
    public void focusCamera() {
        if (this.mCamera != null && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            this.mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean focused, Camera camera) {
                    // Runs after autofocus completes and switches back to a continuous mode,
                    // preferring picture and falling back to video. With neither supported the
                    // focus mode is left as it is.
                    Camera.Parameters p = camera.getParameters();
                    List<String> FocusModes = p.getSupportedFocusModes();
                    if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    camera.setParameters(p);
                }
            });
        }
    }

    public GCCameraView(Context context) {
        super(context);
        // The overlay is transparent and added after the camera view, so it draws on top of the
        // preview.
        this.mDrawView = new TextureView(context);
        this.mDrawView.setOpaque(false);
        this.mDrawView.setAlpha(0.99f);
        this.mCameraView = new TextureView(context);
        // Only the camera view's surface events drive the camera lifecycle.
        this.mCameraView.setSurfaceTextureListener(this);
        addView(this.mCameraView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(this.mDrawView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        this.pvCallback = callback;
    }

    public void setScanReadyCallback(ScanReadyCallbackListener scanCB) {
        this.mScanReadyCB = scanCB;
    }

    public Camera.Size getPreviewSize() {
        return this.mImageSize;
    }

    /**
     * Wakes both threads and clears a pending one-shot flag, since a frame requested before a
     * pause may never arrive.
     */
    public void startScanning() {
        if (this.mRenderThread != null) {
            this.mRenderThread.onResume();
        }
        if (this.mImageGrabber != null) {
            this.mOneShotReady = true;
            this.mImageGrabber.onResume();
        }
    }

    /**
     * Polled by the grabber thread; false without a listener or while a frame request is
     * outstanding.
     */
    public boolean isScanReady() {
        if (this.mScanReadyCB == null || !this.mOneShotReady) {
            return false;
        }
        return this.mScanReadyCB.isReadyToScan();
    }

    /**
     * Synchronized with stopCamera, so the camera cannot be released between the check and the
     * request.
     */
    public synchronized void getImageData() {
        if (this.mCamera != null && this.inPreview) {
            // While this stays false, isScanReady also returns false, so the 33 ms grabber loop
            // keeps only one request in flight.
            this.mOneShotReady = false;
            this.mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Cleared before forwarding, so the next poll can request a new frame even
                    // while the callback is still running.
                    GCCameraView.this.mOneShotReady = true;
                    // The preview size is read lazily on the first delivered frame of each opened
                    // camera; stopCamera clears it, so a reopened camera is read again.
                    if (GCCameraView.this.mImageSize == null) {
                        Camera.Parameters params = GCCameraView.this.mCamera.getParameters();
                        GCCameraView.this.mImageSize = params.getPreviewSize();
                    }
                    if (GCCameraView.this.pvCallback != null) {
                        GCCameraView.this.pvCallback.onPreviewFrame(data, camera);
                    }
                }
            });
        }
    }

    /**
     * Clears any repeating preview callback and pauses both threads, but leaves the camera and its
     * preview open.
     */
    public void stopScanning() {
        if (this.mCamera != null) {
            this.mCamera.setPreviewCallback(null);
        }
        if (this.mRenderThread != null) {
            this.mRenderThread.onPause();
        }
        if (this.mImageGrabber != null) {
            this.mImageGrabber.onPause();
        }
    }

    /**
     * Does nothing until both a camera and the camera surface exist; startCamera calls it again
     * each time.
     */
    private void initPreview() {
        if (this.mCamera != null && this.mCameraView.getSurfaceTexture() != null) {
            try {
                this.mCamera.setPreviewTexture(this.mCameraView.getSurfaceTexture());
                Camera.Parameters p = this.mCamera.getParameters();
                p.set("orientation", "portrait");
                p.set("rotation", 90);
                // YV12 fixes the byte layout of the frames handed to the preview callback.
                p.setPreviewFormat(ImageFormat.YV12);
                List<String> FocusModes = p.getSupportedFocusModes();
                if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                this.mCamera.setParameters(p);
                // The threads resume here, before the preview size is chosen and the preview
                // started.
                startScanning();
            } catch (Throwable t) {
                // A failure is only logged; the preview size step below still runs.
                Log.e(LCAT, "Exception in setPreviewDisplay()", t);
            }
            // Picks the largest supported size within 1920x1080; if none fits, cameraConfigured
            // stays false and startPreview will not start the camera.
            if (!this.cameraConfigured) {
                Camera.Parameters parameters = this.mCamera.getParameters();
                Camera.Size size = getBestPreviewSize(IMG_WIDTH, IMG_HEIGHT, parameters);
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                    this.mCamera.setParameters(parameters);
                    this.cameraConfigured = true;
                }
            }
        }
    }

    /**
     * Starts the camera preview only after initPreview has applied a size, but resumes the threads
     * either way.
     */
    private void startPreview() {
        if (this.cameraConfigured && this.mCamera != null) {
            this.mCamera.startPreview();
            this.inPreview = true;
        }
        if (this.mRenderThread != null) {
            this.mRenderThread.onResume();
        }
        if (this.mImageGrabber != null) {
            this.mOneShotReady = true;
            this.mImageGrabber.onResume();
        }
    }

    /**
     * Reopens the camera through startCamera and resumes both threads.
     */
    public void onResume() {
        startCamera();
        if (this.mRenderThread != null) {
            this.mRenderThread.onResume();
        }
        if (this.mImageGrabber != null) {
            this.mOneShotReady = true;
            this.mImageGrabber.onResume();
        }
    }

    /**
     * Releases the camera and pauses both threads; the threads stay alive until the surface is
     * destroyed.
     */
    public void onPause() {
        stopCamera();
        if (this.mRenderThread != null) {
            this.mRenderThread.onPause();
        }
        if (this.mImageGrabber != null) {
            this.mImageGrabber.onPause();
        }
    }

    private void stopPreview() {
        if (this.inPreview && this.mCamera != null) {
            this.mCamera.stopPreview();
            this.inPreview = false;
        }
        if (this.mRenderThread != null) {
            this.mRenderThread.onPause();
        }
        if (this.mImageGrabber != null) {
            this.mImageGrabber.onPause();
        }
    }

    /**
     * Always releases first, so each call reopens the camera with the current camera id and
     * display rotation.
     */
    private void startCamera() {
        stopCamera();
        startupCamera();
    }

    private void startupCamera() {
        if (!this.mCameraStarted) {
            if (this.mCamera == null) {
                // Rotation is computed before the open, so the preview orientation matches the
                // current display.
                mCameraRotation = calculateCameraRotation(this.mSelectedCamera, this);
                // getCameraInstance returns null if opening fails; initPreview then does nothing.
                this.mCamera = getCameraInstance(this.mSelectedCamera, mCameraRotation);
                this.mIsBackCamera = isBackCamera();
                // Front camera previews are mirrored horizontally by flipping the view's X scale.
                if (!this.mIsBackCamera) {
                    this.mCameraView.setScaleX(-1.0f);
                } else {
                    this.mCameraView.setScaleX(1.0f);
                }
            }
            initPreview();
            startPreview();
            this.mCameraStarted = true;
            this.mOneShotReady = true;
        }
    }

    /**
     * Resets every per-camera field, including the cached preview size and the configured flag, so
     * the next startupCamera reopens and reconfigures from scratch.
     */
    private synchronized void stopCamera() {
        if (this.mCamera != null) {
            // Callbacks, threads and preview are only stopped while a preview is running; the
            // camera is released either way.
            if (this.inPreview) {
                this.mCamera.setPreviewCallback(null);
                stopScanning();
                stopPreview();
            }
            this.mCamera.release();
            this.mCamera = null;
            this.inPreview = false;
            this.cameraConfigured = false;
            this.mImageSize = null;
        }
        // Cleared even when no camera is open, so a failed open can be retried.
        this.mCameraStarted = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // Opens the camera first, then starts a new rendering thread on the draw view and a new
        // frame grabbing thread.
        startCamera();
        this.mRenderThread = new RenderingThread(this.mDrawView);
        this.mRenderThread.start();
        this.mImageGrabber = new ImageThread(this);
        this.mImageGrabber.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        // Reopening recomputes the display rotation and the preview setup for the new size.
        startCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Releases the camera and ends both threads; returning true lets the TextureView release
        // the SurfaceTexture.
        stopCamera();
        if (this.mRenderThread != null) {
            this.mRenderThread.stopRendering();
        }
        if (this.mImageGrabber != null) {
            this.mImageGrabber.stopThread();
            return true;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    /**
     * Returns the supported size with the largest area that fits within width x height in either
     * orientation, or null if none fits.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // A size is skipped only if it is too large both ways: with bounds 1920x1080,
            // 1080x1920 fits when rotated, while 2560x1440 fails both ways and is skipped.
            if ((size.width > width || size.height > height) && (size.width > height || size.height > width)) {
                continue;
            }
            if (result == null || size.width * size.height > result.width * result.height) {
                result = size;
            }
        }
        return result;
    }

    /**
     * Computes the preview display orientation from the sensor mounting angle and the current
     * screen rotation.
     */
    public int calculateCameraRotation(int cameraId, View view) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Front cameras add the screen angle and then invert the sum to offset mirroring: a sensor
        // at 270 on a screen at 90 gives (270+90)%360=0, then 0. Back cameras subtract instead: a
        // sensor at 90 on a screen at 0 gives 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int i = (info.orientation + degrees) % 360;
            return (360 - i) % 360;
        }
        return ((info.orientation - degrees) + 360) % 360;
    }

    /**
     * Opens the camera by id and applies the display orientation; any failure is logged and null
     * is returned.
     */
    public static Camera getCameraInstance(int cameraId, int cameraRotation) {
        Camera c = null;
        try {
            c = Camera.open(cameraId);
            c.setDisplayOrientation(cameraRotation);
        } catch (Exception e) {
            Log.d(LCAT, "Error creating camera: " + e.getMessage());
        }
        return c;
    }

    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Opens the first camera whose facing matches position; it returns null if none matches or
     * opening fails.
     */
    private static Camera getDefaultCamera(int position) {
        Camera camera = null;
        try {
            int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int camIdx = 0;
            while (true) {
                if (camIdx >= cameraCount) {
                    break;
                }
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing != position) {
                    camIdx++;
                } else {
                    camera = Camera.open(camIdx);
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(LCAT, "Error creating camera: " + e.getMessage());
        }
        return camera;
    }

    /**
     * Labels every camera id by its facing; the first camera of each facing gets a plain label and
     * later ones get a counter suffix.
     */
    public static String[] getCameraList() {
        int cameras = Camera.getNumberOfCameras();
        String[] cameraList = new String[cameras];
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numFrontCams = 1;
        int numBackCams = 1;
        for (int i = 0; i < cameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                numFrontCams++;
                cameraList[i] = "Front Camera";
                if (numFrontCams > 2) {
                    cameraList[i] = cameraList[i] + " #" + numFrontCams;
                }
            } else {
                numBackCams++;
                cameraList[i] = "Back Camera";
                if (numBackCams > 2) {
                    cameraList[i] = cameraList[i] + " #" + numBackCams;
                }
            }
        }
        return cameraList;
    }

    /**
     * Replaces the overlay boxes for all instances and restarts the display count, so the new set
     * is drawn for the next DISPLAY_COUNT redraws.
     */
    public void setFormBox(Point[][] formBoundingBoxes) {
        synchronized (mSyncObject) {
            mFormBox = formBoundingBoxes;
            mDisplayBoxCount = DISPLAY_COUNT;
        }
    }

    /**
     * A new id takes effect at once only during preview; otherwise it is used at the next camera
     * start.
     */
    public void setCameraId(int id) {
        if (id != this.mSelectedCamera) {
            this.mSelectedCamera = id;
            if (this.inPreview) {
                stopCamera();
                startCamera();
            }
        }
    }

    public int getCameraRotation() {
        return mCameraRotation;
    }

    public boolean getIsBackCamera() {
        return this.mIsBackCamera;
    }

    /**
     * Reads the facing of the selected camera id and caches it in mIsBackCamera.
     */
    public boolean isBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.mSelectedCamera, info);
        this.mIsBackCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        return this.mIsBackCamera;
    }

    /**
     * Polls about every 33 ms and requests one preview frame whenever the view reports ready;
     * while paused it blocks on mPauseLock.
     */
    private static class ImageThread extends Thread {
        private volatile boolean mRunning = true;
        private GCCameraView mCameraView = null;
        private Object mPauseLock = new Object();
        private boolean mPaused = false;

        public ImageThread(GCCameraView cameraView) {
            this.mCameraView = cameraView;
        }

        public void onPause() {
            synchronized (this.mPauseLock) {
                this.mPaused = true;
            }
        }

        public void onResume() {
            synchronized (this.mPauseLock) {
                this.mPaused = false;
                this.mPauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (this.mRunning && !Thread.interrupted()) {
                synchronized (this.mPauseLock) {
                    // The wait ends only on resume or interrupt, and the readiness check below
                    // runs after each wake.
                    while (this.mPaused && !Thread.interrupted()) {
                        try {
                            this.mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // getImageData checks for an open, previewing camera itself, so polling while the
                // camera is stopped requests nothing.
                if (this.mCameraView.isScanReady()) {
                    this.mCameraView.getImageData();
                }
                try {
                    Thread.sleep(33L);
                } catch (InterruptedException e2) {
                }
            }
        }

        /**
         * Same order as stopRendering: wake the thread, clear mRunning, then interrupt.
         */
        void stopThread() {
            onResume();
            this.mRunning = false;
            interrupt();
        }
    }
}
