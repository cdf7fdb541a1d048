/*
 * Hosts a web page over a live camera preview and connects the page's script to a native scanner.
 * The constructor builds a progress dialog and a camera view, configures this view, loads the page
 * and creates the scanner, then adds the camera view and this view to the activity. When the page
 * finishes, it injects a bundled script, passes a challenge and the camera names to
 * window.gcmobilesdk.startup, and wires the camera callbacks. Each preview frame, once the scanner
 * is ready, is downsampled and rotated into a shared grayscale buffer and passed to
 * gcip.processImage; scan results return through processScan. The page sends commands through
 * JsInterface.command, and doCommands runs them on the UI thread, reading the frame state the
 * callback last wrote.
 */
package com.obdera.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.obdera.gcreaderandroid.R;
import com.obdera.sdk.gcip.GCIPAndroid;
import com.obdera.sdk.gcip.ScanCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONArray;

public class GCWebView extends WebView {
    private static final String TAG = GCWebView.class.getSimpleName();
    /**
     * Returned unchanged by getSDKVersion; nothing in this class assigns it again.
     */
    private String GCSDK_VERSION = "3.0.0";
    private Activity mParentActivity;
    private String mPageUrl;
    /**
     * Assigned by setupGCIP at the end of the constructor; loadUrl returns before the page has
     * loaded, so it is already set when onPageFinished and the frame callback reach it.
     */
    private GCIPAndroid gcip = null;
    /**
     * Alias for this view, so the anonymous clients below can address it by name.
     */
    private WebView mWebView = this;
    private ProgressDialog mProgressDialog = null;
    private GCCameraView mCameraView;
    /**
     * Filled from GCCameraView.getCameraList on each page finish; a name's index in this array is
     * the id that setCamera passes to setCameraId.
     */
    private String[] mCameraList = null;
    /**
     * Rotation in degrees from the latest processed frame; getJpgImage also rotates the exported
     * picture by it.
     */
    private int mRotation;
    private Camera.Size mLastImageSize;
    private OnErrorListener mOnError;
    /**
     * True between onResume and onPause; the progress dialog is only driven while it is set.
     */
    private boolean mAppRunning = false;

    private boolean mIsHighRes = false;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so mHighResEndTask
     * runs on that thread.
     */
    private Handler mHighResHandler = new Handler();

    /**
     * Clears the high-res flag when the window set by highResForMilliseconds expires.
     */
    private Runnable mHighResEndTask = new Runnable() {
        @Override
        public void run() {
            mIsHighRes = false;
        }
    };

    /**
     * Store locations tried in order by openOnMarket: market scheme, then the Amazon scheme, then
     * the web page.
     */
    public static final String MARKET_GOOGLE_URL = "market://details?id=";
    public static final String MARKET_AMAZON_URL = "amzn://apps/android?p=";
    public static final String WEB_GOOGLE_URL = "http://play.google.com/store/apps/details?id=";

    // Preferences for camera scaling
    private final int LOW_IMG_WIDTH = 960;
    /**
     * calculateRatio uses only the products of these pairs as pixel budgets: 960*540 = 518400 for
     * normal frames.
     */
    private final int LOW_IMG_HEIGHT = 540;

    /**
     * 1920*1080 = 2073600 pixels is the ceiling for every frame, high-res included.
     */
    private final int MAX_IMG_WIDTH = 1920;
    private final int MAX_IMG_HEIGHT = 1080;


    /**
     * The raw NV21 preview frame; getGrayscale samples its first width*height bytes, the luminance
     * plane, and getJpgImage compresses the whole frame.
     */
    private byte[] mLastImage = null;
    /**
     * True after a 90 or 270 degree frame, so getImageWidth and getImageHeight swap the preview
     * sides.
     */
    private boolean mFlipSize = false;
    /**
     * Grayscale buffer shared by getGrayscale, gcip.processImage and getGciImage; reallocated only
     * when the scaled pixel count changes.
     */
    private byte[] mGrayscaleImage = null;
    /**
     * Last scaled size sent to the page, already swapped for rotated frames; mMaxSize holds the
     * full preview size in the same orientation. The 800x600 starting values only hold until the
     * first frame differs.
     */
    Pair<Integer,Integer> mScaledSize = new Pair<Integer,Integer>(800, 600);
    Pair<Integer,Integer> mMaxSize = new Pair<Integer,Integer>(800, 600);
    /**
     * Keeps startScanning and stopScanning from repeating their effects when sent twice in a row.
     */
    boolean mScannerRunning = false;

    // The SDK version.
    public String getSDKVersion()
    {
        return GCSDK_VERSION;
    }

    /**
     * Runs after loadUrl in the constructor.
     */
    private void setupGCIP()
    {
        gcip = new GCIPAndroid();
    }

    private void setupCamera()
    {
        // Starts hidden; the page shows it with the show command, and onPause and onPostResume
        // only touch the camera while it is not invisible.
        mCameraView = new GCCameraView(getContext());
        mCameraView.setVisibility(View.INVISIBLE);
    }

    /**
     * API 19 and later run the code directly and ignore its result; older versions load it as a
     * javascript: URL.
     */
    private void callJSWebview(WebView testWebView, String jscode) {
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            testWebView.evaluateJavascript(jscode, null);
        } else {
            testWebView.loadUrl("javascript:" + jscode);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView()
    {
        // Remote debugging of the page follows the app's debuggable flag.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(isDebuggable());
        }
        String myUserAgent = mWebView.getSettings().getUserAgentString();
        // Appends a token to the default user agent so the served page can tell it runs inside
        // this view.
        mWebView.getSettings().setUserAgentString(myUserAgent + " ObdeRaMobile");
        // Exposes JsInterface to the page as window.JsInterface; its methods are the only way the
        // page reaches native code.
        mWebView.addJavascriptInterface(new JsInterface(), "JsInterface");

        // Always loads from the network, so the page and its scripts are fetched fresh each time.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        // Only before API 19 do the database path and render priority need setting.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // this is deprecated in API 19
            String databasePath = getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
            mWebView.getSettings().setDatabasePath(databasePath);
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output goes to logcat; returning true marks the message as handled.
                Log.d(TAG, cm.message() + " #" + cm.lineNumber() + " --" + cm.sourceId());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The dialog shows while progress is below 100 and is dismissed at 100.
                if (mAppRunning) {
                    if (progress < 100 && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    mProgressDialog.setProgress(progress);
                    if (progress == 100) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            // Set false by onReceivedError and never set back to true, so after one load error
            // onPageFinished no longer reveals the view.
            boolean mNoErrors = true;
            @Override public boolean shouldOverrideUrlLoading (WebView view, String url) {

                // Links under a fixed forms prefix are downloaded through DownloadManager instead
                // of being shown.
                if(url.startsWith("https://forms.quizmark.example/form")){
                    downloadFile(url, "Quizmark Forms Download");
                    return true;
                }
                // Pages of the scanner page's own origin stay here; any other page goes to the system.
                Uri target = Uri.parse(url);
                // Same scheme and authority keep navigation in this view; a target that differs
                // only by http versus https counts as another origin and is handed to the system.
                Uri page = Uri.parse(mPageUrl);
                if (TextUtils.equals(target.getScheme(), page.getScheme()) && TextUtils.equals(target.getAuthority(), page.getAuthority())) {
                    return false;
                }
                // Returning true below also covers the case where no app handles the link, so the
                // view never loads foreign pages.
                try {
                    mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    // No app on the device opens it; the page stays where it is.
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the page and tells the hosting activity through OnErrorListener, which the
                // constructor required it to implement.
                view.setVisibility(View.INVISIBLE);
                mNoErrors = false;
                mOnError.onError("The Quizmark app failed to load, please check your internet connecting and reopen the app. If this persists please contact support.");
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // The bundled script runs first so the startup call below can reach
                // window.gcmobilesdk.
                injectScriptFile(view, "mobile");


                // Base64 keeps the challenge inside the single-quoted JavaScript literal whatever
                // characters it contains.
                String chal = Base64.encodeToString(gcip.getChallenge().getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

                JSONArray jsonCamList = new JSONArray();

                // Refreshed on every page finish; the JSON array text is pasted into the script as
                // an array literal.
                mCameraList = GCCameraView.getCameraList();

                for (String cam : mCameraList) {
                    jsonCamList.put(cam);
                }

                String cameraJson = jsonCamList.toString();

                // Hands the page the encoded challenge and the camera names.
                callJSWebview(view, "setTimeout(window.gcmobilesdk.startup('" + chal + "', " + cameraJson + "), 0)");

                // Camera and scanner callbacks are installed after each page finish.
                setCallback();
                // Only a load without recorded errors reveals the page and closes the dialog.
                if (mNoErrors) {
                    mWebView.setVisibility(View.VISIBLE);
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The view is hidden on every page start; onPageFinished makes it visible again
                // unless an error was recorded.
                super.onPageStarted(view, url, favicon);
                // Hide the WebView while the initial page loads.
                mWebView.setVisibility(View.INVISIBLE);

            }

            private void injectScriptFile(WebView view, String scriptFile) {

                try {
                    InputStream input;
                    // Looks the script up by name among the raw resources and reads it in one read
                    // sized by available().
                    int id = getResources().getIdentifier(scriptFile, "raw", getContext().getPackageName());
                    input = getResources().openRawResource(id);
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript(new String(buffer), null);
                    } else {
                        // Before API 19 the script is Base64-encoded and decoded by atob into a
                        // new script element in head, so its quotes and line breaks cannot break
                        // the javascript: URL.
                        String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

                        view.loadUrl("javascript:(function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var script = document.createElement('script');" +
                                "script.innerHTML = window.atob('" + encoded + "');" +
                                "parent.appendChild(script)" +
                                "})()");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Base64 carries the script text through a string literal; the page decodes it, builds
            // a Function, logs it and calls it.
            private void runScript(WebView view, String script) {
                String encoded = Base64.encodeToString(script.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

                callJSWebview(view, "(function() {" +
                        "var fn = new Function(window.atob('" + encoded + "'));" +
                        "console.log(fn); " +
                        "fn();})()");
            }
        });
        // Fully transparent white
        mWebView.setBackgroundColor(0x00FFFFFF);
        mWebView.setSoundEffectsEnabled(true);
    }

    private void updateDimensions()
    {
        // Sends mScaledSize, the scaled frame size in display orientation, to the page.
        int w = mScaledSize.first;
        int h = mScaledSize.second;

        callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.updateDimensions(" + Integer.toString(w) + "," + Integer.toString(h) + "), 0)");
    }
    private void setDimensions(int w,int h)
    {
        // If we don't have a size yet, set the size. Or if we have a new size, set the size.
        if ((mScaledSize.first != w || mScaledSize.second != h) && w != 0 && h != 0) {
            // Zero sides are ignored and an unchanged size sends nothing; e.g. 540x960 after
            // 960x540 is sent once, and repeats of 540x960 are not.
            mScaledSize = new Pair<Integer, Integer>(w, h);
            updateDimensions();
        }
    }


    private void currentCameraInfo()
    {
        // Sends mMaxSize, the full preview size in display orientation, to the page.
        int w = mMaxSize.first;
        int h = mMaxSize.second;

        callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.currentCameraInfo(" + Integer.toString(w) + "," + Integer.toString(h) + "), 0)");
    }
    private void setMaxDimensions(int w,int h)
    {
        // If we don't have a size yet, set the size. Or if we have a new size, set the size.
        if ((mMaxSize.first != w || mMaxSize.second != h) && w != 0 && h != 0) {
            // Same rule as setDimensions: only a new nonzero size is sent.
            mMaxSize = new Pair<Integer, Integer>(w, h);
            currentCameraInfo();
        }
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * The camera and scanner resume only when the page has the camera visible.
     */
    public void onPostResume() {
        if (mCameraView.getVisibility() != View.INVISIBLE) {
            mCameraView.onResume();
            if (gcip != null) {
                gcip.onResume();
            }
        }
    }

    /**
     * Lets the progress dialog be driven again.
     */
    public void onResume() {
        super.onResume();
        mAppRunning = true;
    }

    /**
     * Stops dialog updates, pauses a visible camera, and always pauses the scanner.
     */
    public void onPause()
    {
        super.onPause();
        mAppRunning = false;
        if (mCameraView.getVisibility() != View.INVISIBLE) {
            mCameraView.onPause();
        }
        if (gcip != null) {
            gcip.onPause();
        }
    }

    public boolean isDebuggable()
    {
        // True only when the app was built with the debuggable flag.
        return (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Returns true when the back step was used for page history, false when the caller should
     * handle it.
     */
    public boolean onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();

            return true;
        } else {
            return false;
        }
    }

    /**
     * The activity is both parent and error listener; a non-implementing activity gets a
     * ClassCastException naming it.
     */
    public GCWebView(Activity activity, String URL)
    {
        super(activity);
        mParentActivity = activity;
        mPageUrl = URL;
        try {
            mOnError = (OnErrorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnErrorListener");
        }

        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("Loading");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);

        // The camera view must exist before setupWebView, since its page callbacks call
        // setCallback on it.
        setupCamera();
        setupWebView();

        // Loading starts here and is asynchronous; the view stays hidden until onPageFinished.
        mWebView.loadUrl(URL);
        mWebView.setVisibility(View.INVISIBLE);

        setupGCIP();

        // The camera view is added first and this view second, so the page draws above the
        // preview, and its transparent background lets the preview show through.
        activity.addContentView(mCameraView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        activity.addContentView(mWebView,    new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Each call restarts the window rather than adding to it: 2000 ms, then again 500 ms later
     * with 2000, ends high-res 2500 ms after the first call.
     */
    public void highResForMilliseconds(int milliseconds) {
        mIsHighRes = true;
        mHighResHandler.removeCallbacks(mHighResEndTask);
        mHighResHandler.postAtTime(mHighResEndTask, SystemClock.uptimeMillis() + milliseconds);
    }

    /**
     * Returns the scale factor that brings the frame near the normal pixel budget, never above 1,
     * and in every mode no larger than the ceiling budget allows. For 1920x1080: low gives
     * sqrt(518400/2073600) = 0.5, high gives 1. For 3840x2160 high, 1 is capped to 0.5. For
     * 640x480 low, 1.299 becomes 1.
     */
    private float calculateRatio(int width, int height, boolean highRes) {
        double pixels = (double) width * height;

        // Both products fit in int before the division by the double pixel count.
        double targetRatioLow = Math.sqrt(LOW_IMG_WIDTH * LOW_IMG_HEIGHT / pixels);
        double targetRatioHigh = Math.sqrt(MAX_IMG_WIDTH * MAX_IMG_HEIGHT / pixels);
        float realRatio = (float)targetRatioLow;

        if (highRes || realRatio > 1)
            realRatio = 1;

        // Applies the ceiling after high-res has forced the ratio to 1.
        if (targetRatioHigh < realRatio)
            realRatio = (float)targetRatioHigh;

        return realRatio;
    }

    /**
     * Records the frame, computes the scaled size, and fills mGrayscaleImage by nearest-neighbour
     * sampling of the luminance plane. The returned pair is the unrotated scaled width and height;
     * for 90 and 270 cases the buffer is written transposed, so the caller swaps the pair.
     */
    public Pair<Integer, Integer> getGrayscale(byte[] data, Camera.Size previewSize, int rotation, boolean isBackCamera, boolean highRes)
    {

        // Kept for getJpgImage and for the size lookups of the image commands.
        mLastImage = data;
        mLastImageSize = previewSize;
        Pair<Integer,Integer> ret;

        float targetRatio = calculateRatio(previewSize.width, previewSize.height, highRes);

        // Truncation: 1280x720 at 0.75 becomes 960x540.
        int scaledHeight = (int)(previewSize.height * targetRatio);
        int scaledWidth = (int)(previewSize.width * targetRatio);
        ret = new Pair<Integer,Integer>(scaledWidth, scaledHeight);

        try {

            int arrayLen = scaledHeight * scaledWidth;
            // Reused across frames of the same scaled size.
            if (mGrayscaleImage == null || mGrayscaleImage.length != arrayLen) {
                mGrayscaleImage = new byte[arrayLen];
            }

            if (rotation == 0) {
                // Unrotated: row-major copy, scaledWidth bytes per row.
                for (int w = 0; w < scaledWidth; w++)
                    for (int h = 0; h < scaledHeight; h++) {
                        int scaledW = getScaledD(w, previewSize.width, targetRatio);
                        int scaledH = getScaledD(h, previewSize.height, targetRatio);
                        int pixel = scaledW + scaledH * previewSize.width;
                        mGrayscaleImage[h * scaledWidth + w] = data[pixel];
                    }
            } else if ((rotation == 90 && isBackCamera) || (rotation == 270 && !isBackCamera)) { // 90 back camera case
                for (int w = 0; w < scaledWidth; w++)
                    for (int h = 0; h < scaledHeight; h++) {
                        int scaledW = getScaledD(w, previewSize.width, targetRatio);
                        int scaledH = getScaledD(h, previewSize.height, targetRatio);
                        int pixel = scaledW + (previewSize.height - scaledH - 1) * previewSize.width;
                        mGrayscaleImage[w * scaledHeight + h] = data[pixel];
                    }
            } else if (rotation == 180) {
                for (int w = 0; w < scaledWidth; w++)
                    for (int h = 0; h < scaledHeight; h++) {
                        int scaledW = getScaledD(w, previewSize.width, targetRatio);
                        int scaledH = getScaledD(h, previewSize.height, targetRatio);
                        int pixel = (previewSize.width - scaledW - 1) + (previewSize.height - scaledH - 1) * previewSize.width;
                        mGrayscaleImage[h * scaledWidth + w] = data[pixel];
                    }
            } else if ((rotation == 270 && isBackCamera) || (rotation == 90 && !isBackCamera)) { // 270 back camera case
                for (int w = 0; w < scaledWidth; w++)
                    for (int h = 0; h < scaledHeight; h++) {
                        int scaledW = getScaledD(w, previewSize.width, targetRatio);
                        int scaledH = getScaledD(h, previewSize.height, targetRatio);
                        int pixel = (previewSize.width - scaledW - 1) + (scaledH * previewSize.width);
                        mGrayscaleImage[w * scaledHeight + h] = data[pixel];
                    }
            }
        } catch (Exception e) {
            // An exception while sampling is only logged; the computed size is still returned and
            // the buffer keeps whatever was already written.
            Log.d("ImageDataProxy", "Error getting grayscale: "+e.getMessage());
        }

        return ret;
    }

    public void setCallback() {
        // Frames arrive here from the camera view; nothing is done until the scanner reports it is
        // ready.
        mCameraView.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Process the frame only if the scanner is ready.
                if (gcip.isReadyToScan()) {
                    // Rotation and camera facing are read per frame, so a camera switch takes
                    // effect on the next frame.
                    Camera.Size previewSize = mCameraView.getPreviewSize();
                    mRotation = mCameraView.getCameraRotation();
                    boolean isBackCamera = mCameraView.getIsBackCamera();
                    Pair<Integer, Integer> ret = getGrayscale(data, previewSize, mRotation, isBackCamera, mIsHighRes);
                    int width = ret.first;
                    int height = ret.second;
                    // For 90 and 270 the scaled sides are swapped because the buffer is
                    // transposed: a 1280x720 frame at 90 gives 960x540 scaled, sent as 540x960 to
                    // the page and to processImage.
                    if (mRotation == 0) {
                        mFlipSize = false;
                        setDimensions(width, height);
                        setMaxDimensions(mLastImageSize.width, mLastImageSize.height);
                        gcip.processImage(width, height, mGrayscaleImage, mIsHighRes);
                    } else if (mRotation == 90) {
                        mFlipSize = true;
                        setDimensions(height, width);
                        setMaxDimensions(mLastImageSize.height, mLastImageSize.width);
                        gcip.processImage(height, width, mGrayscaleImage, mIsHighRes);
                    } else if (mRotation == 180) {
                        mFlipSize = false;
                        setDimensions(width, height);
                        setMaxDimensions(mLastImageSize.width, mLastImageSize.height);
                        gcip.processImage(width, height, mGrayscaleImage, mIsHighRes);
                    } else if (mRotation == 270) {
                        mFlipSize = true;
                        setDimensions(height, width);
                        setMaxDimensions(mLastImageSize.height, mLastImageSize.width);
                        gcip.processImage(height, width, mGrayscaleImage, mIsHighRes);
                    }
                }
            }
        });

        // Lets the camera view ask the scanner whether it wants frames.
        mCameraView.setScanReadyCallback(new ScanReadyCallbackListener() {
            @Override
            public boolean isReadyToScan() {
                return gcip.isReadyToScan();
            }
        });

        // Results from the scanner go to processScan together with the detected corners.
        gcip.setScanCallback(new ScanCallbackListener() {
            @Override
            public void onScan(String data, Point[][] corners) {
                processScan(data, corners);
            }
        });
    }

    /**
     * MEDIA_MOUNTED is the state in which external storage is readable and writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public void processScan(String utf8String, Point[][] corners) {
        // Base64 keeps quotes and line breaks in the scanned text from ending the JavaScript
        // literal; the page decodes it with atob.
        final String encoded = Base64.encodeToString(utf8String.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

        // The corners go to the camera view on the calling thread; only the page call is posted to
        // the UI thread.
        mCameraView.setFormBox(corners);

        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callJSWebview(mWebView, "setTimeout(function() { window.gcmobilesdk.recordGCIPResults(window.atob('" + encoded + "')); }, 0);");
            }
        });
    }
    /**
     * Commands are a name plus optional arguments from the page; a null array is ignored. Names
     * with one element and names with arguments are matched separately, and unknown names do
     * nothing.
     */
    public void doCommands(final String[] command) {
        if (command == null) {
            return;
        }

        // JavascriptInterface methods are called on a background thread, so the view and camera
        // work is posted to the UI thread.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (command.length == 1) {
                    // Hides and pauses the camera, then tells the page it is no longer visible.
                    if (command[0].equals("hide")) {
                        mCameraView.setVisibility(View.INVISIBLE);
                        mCameraView.onPause();
                        callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.notifyCameraVisible(false), 0)");
                    } else if (command[0].equals("show")) {
                        // The page is told the camera is visible in both branches; only a hidden
                        // camera is resumed.
                        if (mCameraView.getVisibility() != View.VISIBLE) {

                            mCameraView.setVisibility(View.VISIBLE);
                            mCameraView.onResume();

                            callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)");
                        } else {
                            callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)");
                        }
                    } else if(command[0].equals("startScanning"))
                    {
                        // Starting twice has no extra effect thanks to mScannerRunning.
                        if (!mScannerRunning) {
                            mCameraView.startScanning();
                            if (gcip != null) {
                                gcip.onResume();
                            }
                            mScannerRunning = true;
                        }
                    } else if (command[0].equals("stopScanning")) {
                        if (mScannerRunning) {
                            mCameraView.stopScanning();
                            if (gcip != null) {
                                gcip.onPause();
                            }
                            mScannerRunning = false;
                        }
                    }
                    else if (command[0].equals("exit")) {
                        // Finishes the activity and then ends the whole process.
                        mParentActivity.finish();
                        System.exit(0);
                    } else if (command[0].equals("getJpegImage")) {
                        // Nothing is sent until at least one frame has been processed.
                        if (mLastImage != null) {
                            String img = getJpgImage();
                            callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.setJpegData('" + img + "'), 0);");
                        }
                    } else if (command[0].equals("getGciImage")) {
                        // Sends the full preview size in display orientation, the rotated JPEG and
                        // the Base64 grayscale payload as one array.
                        if (mGrayscaleImage != null) {
                            int width = getImageWidth();
                            int height = getImageHeight();
                            String jpg = getJpgImage();
                            String gci = getGciImage();
                            callJSWebview(mWebView, "setTimeout(window.gcmobilesdk.setGciData([" + width + "," + height + ",'" + jpg + "','" + gci + "']), 0);");
                        }
                    }
                } else if (command.length > 1) {
                    if (command[0].equals("setChallengeResponse")) {
                        gcip.setChallengeResponse(command[1]);
                    } else if (command[0].equals("setCamera")) {
                        // Looks the name up in the list sent at startup; an unknown name falls
                        // back to camera 0.
                        int pos = Arrays.asList(mCameraList).indexOf(command[1]);
                        if (-1 < pos) {
                            mCameraView.setCameraId(pos);
                        } else {
                            mCameraView.setCameraId(0);
                        }
                    } else if (command[0].equals("open")) {
                        // Opens ReportActivity with the given address as its URL extra.
                        Intent reportActivity = new Intent(getContext(), ReportActivity.class);
                        reportActivity.putExtra("URL", command[1]);
                        mParentActivity.startActivity(reportActivity);
                    } else if (command[0].equals("browse")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(command[1]));
                        mParentActivity.startActivity(i);
                    } else if (command[0].equals("download")) {
                        downloadFile(command[1], "Quizmark file Download");
                    } else if (command[0].equals("review")) {
                        // The second element is a package name or an http address; an optional
                        // third element is the web page used when no store app opens.
                        String webUrl = "";
                        String androidPackage = command[1];
                        if (command.length > 2) {
                            webUrl = command[2];
                        }

                        // Anything starting with http, https included, is opened directly.
                        if (androidPackage.startsWith("http")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(androidPackage));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            mParentActivity.startActivity(i);
                        } else {
                            openOnMarket(mParentActivity, androidPackage, webUrl);
                        }
                    } else if (command[0].equals("set_gcipv2")) {
                        // Only the exact text true enables it; any other value disables it.
                        gcip.setGcipV2(command[1].equals("true"));
                    } else if (command[0].equals("highres")) {
                        // The argument is the high-res duration in milliseconds.
                        int duration = Integer.parseInt(command[1]);
                        highResForMilliseconds(duration);
                    }
                }
            }
        });
    }

    /**
     * Tries the market scheme, then the Amazon scheme, and only when both have no handler opens a
     * web page.
     */
    private static void openOnMarket(Context context, String androidPackage, String webUrl) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_GOOGLE_URL + androidPackage));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException e1) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_AMAZON_URL + androidPackage));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (ActivityNotFoundException e2) {
                // Without a supplied page the web store page is built from the package name.
                if (webUrl.isEmpty()) {
                    webUrl = WEB_GOOGLE_URL+androidPackage;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * Layout: two little-endian ints, scaled width then height, followed by the grayscale bytes; a
     * 960x540 buffer gives 8 + 518400 = 518408 bytes before Base64.
     */
    private String getGciImage() {
        int len = 8+ mGrayscaleImage.length;
        ByteBuffer bb = ByteBuffer.allocate(len);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The header carries the size of the scaled grayscale data that follows it.
        bb.putInt(mScaledSize.first);
        // mScaledSize is already swapped for rotated frames, matching the transposed buffer.
        bb.putInt(mScaledSize.second);
        bb.put(mGrayscaleImage);
        return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
    }

    /**
     * Compresses the last NV21 frame to JPEG at quality 100, decodes it, rotates it by mRotation
     * and recompresses at quality 50 before Base64.
     */
    private String getJpgImage() {
        Rect area = new Rect(0, 0, mLastImageSize.width, mLastImageSize.height);
        YuvImage yuvimage = new YuvImage(mLastImage, ImageFormat.NV21, mLastImageSize.width, mLastImageSize.height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(area, 100, baos);
        Matrix matrix = new Matrix();
        // Rotating here gives the exported picture the same orientation as the grayscale data.
        matrix.postRotate(mRotation);

        byte[] bmData = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmData, 0, bmData.length);
        baos.reset();
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Uses mFlipSize so rotated frames report the preview width as height.
     */
    private int getImageHeight() {
        if (!mFlipSize) {
            return mLastImageSize.height;
        } else {
            return mLastImageSize.width;
        }
    }

    private int getImageWidth() {
        if (!mFlipSize) {
            return mLastImageSize.width;
        } else {
            return mLastImageSize.height;
        }
    }


    /**
     * The notification title comes from the guessed file name, but the file is saved in the public
     * Downloads folder under the address's last path segment.
     */
    private void downloadFile(String url, String description) {
        String fileName = URLUtil.guessFileName(url, null, null);

        Uri uri=Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle(fileName);
        request.setDescription(description);


        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());

        DownloadComplete downloadCompleteReceiver = new DownloadComplete();

        // A new receiver is registered per download and removes itself on the first completion
        // broadcast it receives.
        getContext().registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        Toast.makeText(getContext(), "Download Started", Toast.LENGTH_SHORT).show();

        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

    }

    /**
     * Shows a completion toast and unregisters itself from the context that registered it.
     */
    private class DownloadComplete extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            {

                Toast.makeText(context, "Download Complete", Toast.LENGTH_LONG).show();
                getContext().unregisterReceiver(this);
            }
        }
    }

    /**
     * Maps a scaled coordinate back to the source by dividing by the ratio and rounding: at 0.75,
     * 539 becomes 718.67 + 0.5, truncated to 719.
     */
    private int getScaledD(int pixel, int size, float ratio) {
        int newPixel = (int)((float) pixel / ratio + 0.5);
        if (newPixel > size)
            newPixel = size - 1;
        return newPixel;
    }

    /**
     * Methods marked JavascriptInterface are callable from the page as window.JsInterface.name.
     */
    class JsInterface {

        @JavascriptInterface
        public void printLog(String text) {
            Log.d(TAG, text);
        }

        /**
         * Forwards to doCommands, which moves the work to the UI thread.
         */
        @JavascriptInterface
        public void command(String[] command) {
            doCommands(command);
        }
        @JavascriptInterface
        public void playAudio()
        {
            try {
                // A new player is created on each call to play the raw blip sound.
                MediaPlayer mp = MediaPlayer.create(mParentActivity, R.raw.blip);
                mp.start();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void vibrate(int duration)
        {
            // Zero means the default of 500 ms.
            if (duration == 0)
                duration = 500;

            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

            // Newer API levels need a VibrationEffect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and later take a one-shot effect at the default amplitude; older versions
                // take the duration directly.
                v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(duration);
            }
        }
    }
}
