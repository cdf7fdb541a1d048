/*
 * Wraps a native image reader and feeds it camera frames on a background worker that holds at most
 * one pending frame. Callers push YUV frames with processImage, ideally only after isReadyToScan
 * returns true. The worker passes each frame to native readImage, takes the text from getLastScan
 * and, when that text is non-empty, hands it with the corner points to the registered
 * ScanCallbackListener. The worker starts paused, so onResume must be called before any frame is
 * read. finalize stops the worker and then calls native finit.
 */
package com.obdera.sdk.gcip;

import android.graphics.Point;
import android.util.Log;

import java.lang.ref.WeakReference;

public class GCIPAndroid {
    private static final String LCAT = "GCIPAndroid";

    static {
        // Runs once, when the class is first initialized; every native method below depends on
        // this library.
        System.loadLibrary("GCIP_Android");
    }

    GCIPThread gcipThread = null;
    Thread thread = null;

    public int _id;
    public boolean debug;

    public GCIPAndroid() {
        this._id = 0;
        this.debug = false;
        setup();
    }

    public GCIPAndroid(String debugDir) {
        this._id = 0;
        this.debug = false;
        if (!debugDir.isEmpty()) {
            this.debug = true;
            // The debug directory reaches the native side before setup, and so before init.
            setDebugDir(debugDir);
        }
        setup();
    }

    protected void setup() {
        // Native init runs before the worker starts. The worker starts unpaused and is paused
        // right after, so it may loop briefly first, but with no frame queued it only sleeps.
        init();
        gcipThread = new GCIPThread(this);
        thread = new Thread(gcipThread);
        thread.start();
        gcipThread.onPause();
    }

    @Override
    protected void finalize() throws Throwable {
        // The stop flag and the interrupt wake the worker from a pause wait or a sleep before the
        // native side is cleaned up.
        if (gcipThread != null)
            gcipThread.stopThread();
        if (thread != null)
            thread.interrupt();


        finit();
        super.finalize();
    }

    protected Point[] makePoint(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Builds a four-element array in argument order, so index 0 is (x0, y0) and index 3 is
        // (x3, y3).
        Point points[] = new Point[4];
        points[0] = new Point(x0, y0);
        points[1] = new Point(x1, y1);
        points[2] = new Point(x2, y2);
        points[3] = new Point(x3, y3);
        return points;
    }

    private ScanCallbackListener scanCb;

    public void setScanCallback(ScanCallbackListener cb) {
        this.scanCb = cb;
    }

    /**
     * Called on the worker thread, so the listener runs there and not on the thread that queued
     * the frame; with no listener the result is dropped.
     */
    private void onScan(String scan, Point[][] corners) {
        if (scanCb != null)
            scanCb.onScan(scan, corners);
    }

    public boolean isReadyToScan() {
        if (gcipThread == null)
            return false;

        return gcipThread.isReadyToScan();
    }

    public void processImage(int width, int height, byte[] yuv) {
        gcipThread.processImage(width, height, yuv);
    }

    public void processImage(int width, int height, byte[] yuv, boolean isHighRes) {
        gcipThread.processImage(width, height, yuv, isHighRes);
    }

    public void onPause() {
        if (gcipThread != null)
            gcipThread.onPause();
    }

    public void onResume() {
        if (gcipThread != null)
            gcipThread.onResume();
    }

    private static class GCIPThread implements Runnable {
        // Weak, so the running worker does not keep its owner reachable and finalize can stop it.
        private final WeakReference<GCIPAndroid> gcip;
        /**
         * The pending-frame fields are guarded by this object's monitor, and the pause and finish
         * flags by mPauseLock.
         */
        private boolean nextIsHighRes;
        private byte[] nextScanData;
        private int width, height;
        private Object mPauseLock;
        private boolean mPaused;
        private boolean mFinished;

        int processCount = 0;
        /**
         * Times are wall-clock milliseconds. lastProcessTime and lastScanTime hold the start time
         * of the last read and of the last read that found text.
         */
        long processTotal = 0;
        long lastProcessTime = 0;
        long lastScanTime = 0;

        public GCIPThread(GCIPAndroid gcip) {
            this.gcip = new WeakReference<GCIPAndroid>(gcip);
            this.mPauseLock = new Object();
            this.mPaused = false;
            this.mFinished = false;
        }

        public synchronized void processImage(int width, int height, byte[] data) {
            processImage(width, height, data, false);
        }

        public synchronized void processImage(int width, int height, byte[] data, boolean isHighRes) {
            // Replaces any frame not yet taken. The array is kept by reference, so the caller's
            // buffer is read later on the worker.
            nextScanData = data;
            nextIsHighRes = isHighRes;
            this.width = width;
            this.height = height;
        }

        public synchronized boolean isReadyToScan() {
            // Returns false while a frame is still queued. Otherwise the required gap since the
            // last read depends on how long ago the last scan was: within 10 s it is 1000/10 = 100
            // ms, from 10 to 20 s it is 500 ms, and beyond that 1000 ms. For example, with a scan
            // 15 s ago and a read 300 ms ago, 300 is not above 500, so the result is false.
            if (nextScanData != null) {
                return false;
            }

            int scanMultiplier = 10;
            long now = System.currentTimeMillis();
            long diffLastScan = now - lastScanTime;
            long diffLastProcess = now - lastProcessTime;
            if (diffLastScan > 20000) {
                scanMultiplier = 1;
            } else if (diffLastScan > 10000) {
                scanMultiplier = 2;
            }
            if (diffLastProcess > (1000 / scanMultiplier)) {
                return true;
            }
            return false;
        }

        public void onPause() {
            // The pause takes effect only at the top of the next loop cycle, so a read already
            // under way still completes.
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }

        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }

        public void stopThread() {
            synchronized (mPauseLock) {
                mFinished = true;
                // Clearing mPaused and notifying wakes a paused worker, so the loop condition can
                // see mFinished.
                mPaused = false;
                mPauseLock.notifyAll();
            }
        }

        @Override
        public void run() {
            Log.i(LCAT, "GCIP thread starting");
            byte data[] = null;
            boolean isHighRes = false;
            int mywidth = 0;
            int myheight = 0;
            String scan = "";
            long thisProcessTime = 0;
            while (!mFinished && !Thread.interrupted()) {
                try {
                    synchronized (mPauseLock) {
                        while (mPaused && !Thread.interrupted()) {
                            mPauseLock.wait();
                        }
                    }

                    synchronized (this) {
                        // The frame is taken and its slot cleared under the same monitor as
                        // processImage, so width, height and data always belong together. The
                        // empty slot lets isReadyToScan report ready again.
                        if (nextScanData != null) {
                            data = nextScanData;
                            isHighRes = nextIsHighRes;
                            mywidth = width;
                            myheight = height;
                            nextScanData = null;
                        }
                    }
                    if (data != null) {
                        GCIPAndroid gcip = this.gcip.get();
                        // If the owner has been collected, the worker exits.
                        if (gcip == null)
                            break;
                        long startTime = System.currentTimeMillis();
                        Point[][] corners = gcip.readImage(mywidth, myheight, data, isHighRes);
                        scan = gcip.getLastScan();

                        thisProcessTime = System.currentTimeMillis() - startTime;
                        processCount++;
                        processTotal += thisProcessTime;
                        // The start time, not the end time, is recorded, so the gap in
                        // isReadyToScan is measured from the start of the last read.
                        lastProcessTime = startTime;

                        // An empty result means nothing was read, so neither the listener nor
                        // lastScanTime is touched.
                        if (!scan.isEmpty()) {
                            gcip.onScan(scan, corners);
                            lastScanTime = startTime;
                        }
                        // Cleared so the same frame is not read twice; data is only refilled when
                        // a new frame is queued.
                        data = null;
                    }

                    // Pad each cycle to at least 30 ms.
                    if (thisProcessTime < 30)
                        Thread.sleep(30 - thisProcessTime);
                        // Else, don't sleep unless we don't detect anything
                    else if (data != null || !scan.isEmpty())
                        continue;
                    else
                        Thread.sleep(30);
                    // With the padding above, a 12 ms read sleeps 18 ms, a 45 ms read that found
                    // text loops again at once, and a 45 ms read with nothing found sleeps 30 ms.
                    // The reset here makes a cycle without a frame sleep the full 30 ms.
                    thisProcessTime = 0;
                } catch (InterruptedException ex) {
                }
            }
            Log.i(LCAT, "GCIP thread stopping");
        }
    }

    /* Get the challenge/response variables - create a challenge */
    public native String getChallenge();

    /* Provide a challenge response. */
    public native void setChallengeResponse(String str);

    /**
     * Called from the debug constructor before init.
     */
    public native void setDebugDir(String str);

    public native void setGcipV2(boolean enable);

    /* Initialize the reader */
    public native void init();

    /* Finish/cleanup the reader */
    public native void finit();

    /**
     * Reads one frame of the given size; the returned corner arrays go to the listener unchanged.
     */
    public native Point[][] readImage(int width, int height, byte[] yuv, boolean isHighRes);

    public native String getLastScan();
}
