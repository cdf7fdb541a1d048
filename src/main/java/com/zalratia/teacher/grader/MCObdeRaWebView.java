/*
 * Hosts a web page in this WebView on top of a full-screen camera preview and passes data both
 * ways between the page's script and a native scan processor held in gcip. The constructor builds
 * the progress dialog, camera view and WebView settings, loads the page hidden, creates gcip and
 * stacks both views on the activity. After each page load it injects the raw "mobile" script,
 * hands the page a Base64 challenge and the camera list, and wires the preview, readiness and scan
 * callbacks. When gcip is ready, each preview frame is downsampled into the shared grayscale
 * buffer and processed, and scan results go back to the page. The page calls in through
 * JsInterface.command, which doCommands runs on the UI thread, or through js-frame: URLs, which
 * handleJSCall parses for the result listener.
 */
package com.zalratia.teacher.grader;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdera.sdk.GCCameraView;
import com.obdera.sdk.GCWebView;
import com.obdera.sdk.OnErrorListener;
import com.obdera.sdk.ReportActivity;
import com.obdera.sdk.ScanReadyCallbackListener;
import com.obdera.sdk.gcip.GCIPAndroid;
import com.obdera.sdk.gcip.ScanCallbackListener;
import com.zalratia.teacher.R;
import com.zalratia.teacher.models.FailedObdeRaScanResult;
import com.zalratia.teacher.models.ObdeRaResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * The hosting Activity must implement OnErrorListener, and it must forward onResume, onPostResume,
 * onPause and back presses to the matching methods here.
 */
public class MCObdeRaWebView extends WebView{
	
	/**
	 * Prefixes used by openOnMarket; the name from a "review" command is appended, e.g.
	 * MARKET_GOOGLE_URL + name.
	 */
	public static final String MARKET_GOOGLE_URL	= "market://details?id=";
	public static final String WEB_GOOGLE_URL		= "http://play.google.com/store/apps/details?id=";
	public static final String MARKET_AMAZON_URL	= "amzn://apps/android?p=";
	
	private static final String TAG = GCWebView.class.getSimpleName();
	/**
	 * Only read by getSDKVersion.
	 */
	private String GCSDK_VERSION = "3.0.0";
	private GCCameraView mCameraView;
	private GCIPAndroid gcip = null;
	/**
	 * Alias of this view; every WebView call in the class goes through it.
	 */
	private WebView mWebView = this;
	/**
	 * Shown during page loads, but only while mAppRunning is true.
	 */
	private ProgressDialog mProgressDialog = null;
	private String[] mCameraList = null;
	private Activity mParentActivity;
	private String mPageUrl;
    /**
     * Set by onResume and cleared by onPause; it gates the load progress dialog.
     */
    private boolean mAppRunning = false;
    /**
     * Set by highResForMilliseconds and cleared by mHighResEndTask. It is passed to calculateRatio
     * as bIsMaxRes and to gcip.processImage.
     */
    private boolean mIsHighRes = false;
	/**
	 * Bound to the looper of the thread that constructs this view; it runs mHighResEndTask once
	 * the high-res window ends.
	 */
	private Handler mHighResHandler = new Handler();
	private Runnable mHighResEndTask = new Runnable() {
		public void run() {
			mIsHighRes = false;
		}
	};
	
	private OnErrorListener mOnError;

	private OnObdeRaResultListener mOnResult;
	
	/**
	 * Pixel budgets for calculateRatio: 960x540 is 518,400 pixels for normal frames and 1920x1080
	 * is 2,073,600 pixels as the upper cap.
	 */
	private final int LOW_IMG_WIDTH = 960;
	private final int LOW_IMG_HEIGHT = 540;
	private final int MAX_IMG_WIDTH = 1920;
	private final int MAX_IMG_HEIGHT = 1080;
	
	/**
	 * Last full preview frame from a ready callback, kept for getJpgImage, which reads it as NV21
	 * at mLastImageSize.
	 */
	private byte[] mLastImage = null;
	private Camera.Size mLastImageSize;
	/**
	 * Rotation of the last processed frame; getJpgImage rotates the JPEG by it.
	 */
	private int mRotation;
	/**
	 * True for 90 and 270, so getImageWidth and getImageHeight swap the frame's sides.
	 */
	private boolean mFlipSize = false;
	/**
	 * Reused downsampled luminance buffer of sw*sh bytes, reallocated only when that product
	 * changes; getGciImage sends it to the page.
	 */
	private byte[] mGrayscaleImage = null;
	
	/**
	 * Last scaled size sent to the page, oriented (already swapped for 90/270); getGciImage also
	 * writes it into its header. Because it starts at 800x600, a first frame of exactly that size
	 * is not reported.
	 */
	Pair<Integer, Integer> mScaledSize = new Pair<Integer, Integer>(800, 600);
	/**
	 * Last oriented full-frame size sent through currentCameraInfo.
	 */
	Pair<Integer, Integer> mMaxSize = new Pair<Integer, Integer>(800, 600);
	/**
	 * Makes startScanning and stopScanning idempotent, so repeated commands do not double-start or
	 * double-stop the camera and gcip.
	 */
	boolean mScannerRunning = false;

	/**
	 * Sent to the page by setNumberOfQuestions, and sets how many answers a failed scan result
	 * gets.
	 */
	private Integer numberOfQuestions = 10;

	/**
	 * handleJSCall calls onValidateResult when any answer has more than one character,
	 * onScanComplete when none does, and onValidateFailedResult for a failed validation.
	 */
	interface OnObdeRaResultListener {

		void onValidateResult(ObdeRaResult result, ArrayList<Integer> errBubbles);

		void onValidateFailedResult(FailedObdeRaScanResult result, ArrayList<Integer> errBubbles);

		void onScanComplete(ObdeRaResult result);

	}

	public Integer getNumberOfQuestions() {
		return numberOfQuestions;
	}

	/**
	 * Stores the count and pushes it to the page as setNumQuestions(n). handleJSCall repeats this
	 * on "pluginLoaded" so the page gets the stored value once it reports it is ready.
	 */
	public void setNumberOfQuestions(Integer numberOfQuestions) {
		this.numberOfQuestions = numberOfQuestions;
		StringBuilder builder = new StringBuilder();
		builder.append("setNumQuestions(");
		builder.append(numberOfQuestions);
		builder.append(");");
		evaluateJavascript(builder.toString(), null);
	}

	public GCCameraView getmCameraView() {
		return mCameraView;
	}

	public WebView getmWebView() {
		return mWebView;
	}

	public String getSDKVersion() {
		return GCSDK_VERSION;
	}

	
	/**
	 * Order matters: the dialog must exist before the WebChromeClient can use it, and gcip is
	 * created in the same UI-thread pass as loadUrl, so it exists before onPageFinished reads it.
	 */
	public MCObdeRaWebView(Activity parent, String url) {
		
		super(parent);
		
		mParentActivity = parent;
		mPageUrl = url;
		
		try {
			// A parent that does not implement OnErrorListener fails here with a clearer message.
			mOnError = (OnErrorListener)parent;
		} catch (ClassCastException e) {
			throw new ClassCastException(parent.toString() + " must implement OnErrorListener");
		}
		
		initializeLayout();
		
		setupCamera();
		setupWebView();
		
		// The page starts hidden; onPageFinished makes it visible only if no load error was seen.
		mWebView.loadUrl(url);
		mWebView.setVisibility(View.INVISIBLE);
		
		setupGCIP();
		
		// The camera view is added first and the WebView second, so the page draws on top; its
		// transparent background lets the preview show through.
		parent.addContentView(mCameraView, new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, //width
				LayoutParams.MATCH_PARENT, //height
				0, //x
				0 //y
		));
		
		parent.addContentView(mWebView, new AbsoluteLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, //width
				LayoutParams.MATCH_PARENT, //height
				0, //x
				0 //y
		));
	}

	public void setOnResultListener(OnObdeRaResultListener listener)
	{
		mOnResult = listener;
	}
	
	private void initializeLayout()
	{
		// Horizontal style with max 100 matches the 0 to 100 progress values from
		// onProgressChanged.
		mProgressDialog = new ProgressDialog(mParentActivity);

        // Setup the progress dialog
        mProgressDialog.setMessage("Loading");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
	}
	
	private void setupGCIP()
	{
		// Initialize the camera plugin
		gcip = new GCIPAndroid();
	}
	
	private void setupCamera()
	{
		mCameraView = new GCCameraView(getContext());
		mCameraView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Utility function that calls the correct method for the version of the Android OS
	 * @param webview
	 * @param script
	 */
	private void callJSWebview(WebView webview, String script) {
		// Check what SDK we're on
	    if (Build.VERSION.SDK_INT >= 19) {
	    	
	        // In KitKat+ you should use the evaluateJavascript method
	    	webview.evaluateJavascript(script, null);
	    	
	    } else {
	    	
	        // For below KitKat use loadUrl
	    	webview.loadUrl("javascript:" + script);
	    	
	    }
	}
	
	/**
	 * Configures the WebView before the constructor loads the page: page script bridge, no cache,
	 * storage, console logging, navigation rules and load handling.
	 */
	private void setupWebView()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of page script is on only in debuggable builds.
			WebView.setWebContentsDebuggingEnabled(isDebuggable());
		}
		
		String ua = mWebView.getSettings().getUserAgentString();
		// Appends a fixed token to the default user agent, so the page can tell it runs inside
		// this host.
		mWebView.getSettings().setUserAgentString(ua+ " ObdeRaMobile");
		// Setup the javascript interface used in the webview
		mWebView.addJavascriptInterface(new JsInterface(), "JsInterface");
		// With no cache, each load fetches the page again.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		// The database path and render priority are set only below KitKat.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			String databasePath = this.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
			mWebView.getSettings().setDatabasePath(databasePath);
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		mWebView.getSettings().setDomStorageEnabled(true);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) { 
				// Page console output goes to logcat with its line number and source. Returning
				// true marks it as handled.
				Log.d(TAG, cmsg.message() + " #" + cmsg.lineNumber() + " --" + cmsg.sourceId());
				return true; 
			
			}
			
			public void onProgressChanged(WebView view, int progress)
            {
				// The dialog opens on the first progress value below 100 and closes at 100; while
				// paused, progress is ignored.
				if(mAppRunning){
					if (progress < 100 && !mProgressDialog.isShowing()){
						mProgressDialog.show();
					}
					mProgressDialog.setProgress(progress);
					if (progress == 100) {
						mProgressDialog.dismiss();
					}
				}
            }
		});
		
		//
		// Check for errors on the WebView and report them to the error listener
		//
		mWebView.setWebViewClient(new WebViewClient() {
			// Per-client flag. It is set false by any load error and never reset, so later page
			// finishes keep the view hidden.
			boolean mNoErrors = true;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Check to see if the user is downloading forms
				if (url.startsWith("https://forms.obdera.com/form")) {
					
					// Form links start a DownloadManager download; returning true keeps the
					// WebView on its page.
					downloadFile(url, "ObdeRa Forms Download");
					
					return true;
				}
				// Calls from the page are encoded as js-frame:method:parameters
				else if (url.startsWith("js-frame:")) {
						// For "js-frame:scanComplete:%7B...%7D", method is "scanComplete" and
						// parameters is the URL-encoded JSON. Only the third ':'-separated piece
						// is used, so parameters must encode any colon.
						String method = "";
						String parameters = "";
						String[] params = url.split(":");
						if(params.length > 2) parameters = params[2];
						method = params[1];
						handleJSCall(method,parameters);
					return true;
				}
				// Pages of the scanner page's own origin stay here; any other page goes to the system.
				Uri target = Uri.parse(url);
				Uri page = Uri.parse(mPageUrl);
				// Scheme and authority (host and port) must both match the page URL, so the same
				// host over another scheme also leaves the WebView.
				if (TextUtils.equals(target.getScheme(), page.getScheme()) && TextUtils.equals(target.getAuthority(), page.getAuthority())) {
					// False lets the WebView load same-origin pages itself.
					return false;
				}
				try {
					// Other origins are handed to the system with ACTION_VIEW; returning true
					// stops the WebView from navigating.
					mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW, target));
				} catch (ActivityNotFoundException e) {
					// No app on the device opens it; the page stays where it is.
				}
				return true;
			}
			
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				
				// The page is hidden and the host is told through its OnErrorListener.
				view.setVisibility(View.INVISIBLE);
				mNoErrors = false;
				mOnError.onError("The ObdeRa app failed to load, please check your internet connecting and reopen the app. If this persists please contact support.");
				
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// The injected script is queued before the startup call below on the same page.
				injectScriptFile(view, "mobile");
				
				// Get the encoded Challenge from the gcip
				String challenge = gcip.getChallenge();
				// Base64 keeps any quote in the challenge from breaking the single-quoted script
				// literal.
				String encodedChallenge = Base64.encodeToString(challenge.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
				
				// Put all of the cameras on the device into one string
				JSONArray cArray = new JSONArray();
				// Stored so that a later "setCamera" command can map a camera name to its index.
				mCameraList = GCCameraView.getCameraList();
				for (String s : mCameraList) {
					cArray.put(s);
				}
				
				// Setup the javascript call
				String cameraList = cArray.toString();
				// The startup call is evaluated at once as setTimeout's argument; setTimeout only
				// gets its return value.
				String attachChallenge = "setTimeout(window.gcmobilesdk.startup('" + encodedChallenge + "', " + cameraList + "), 0)";
				
				callJSWebview(view,attachChallenge);
				// Runs after every page finish, so each load registers the preview, readiness and
				// scan callbacks again.
				setCallback();

				
				if(mNoErrors) {
					mWebView.setVisibility(View.VISIBLE);
					mProgressDialog.dismiss();
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				// Hidden at every load start; onPageFinished shows it again.
				mWebView.setVisibility(View.INVISIBLE);
			}
			
			/**
			 * This injects a JS file from the /res/raw folder into the WebView
			 * @param js
			 */
			private void injectScriptFile(WebView view, String js) {
				InputStream input;
				try {
					// The raw resource is found by name, e.g. "mobile" gives R.raw.mobile, and
					// read with one read() sized by available().
					input = getResources().openRawResource(getResources().getIdentifier(js,
					             "raw", getContext().getPackageName()));
				    byte[] buffer = new byte[input.available()];
				    input.read(buffer);
				    input.close();
				    
				    // Check what SDK we're on
				    if (Build.VERSION.SDK_INT >= 19) {
				    	
				        // In KitKat+ you should use the evaluateJavascript method
				    	view.evaluateJavascript(new String(buffer), null);
				    	
				    } else {

				    	// For below KitKat use loadUrl
				        // String-ify the script byte-array using BASE64 encoding !!!
				        String jsInject = "javascript:(function() {"
			        			+ "var parent = document.getElementsByTagName('head').item(0);"
			        			+ "var script = document.createElement('script');"
				                + "script.innerHTML = window.atob('"
				                + Base64.encodeToString(buffer, Base64.NO_WRAP)
				                + "');"
				                + "parent.appendChild(script)"
				                + "})()";
				        // Below KitKat the script goes in as Base64 and is decoded with atob
				        // inside a script tag, so its quotes and newlines cannot break the
				        // javascript: URL.
				        view.loadUrl(jsInject);

				    }

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * Runs a Base64 encoded js string
			 * @param script
			 */
			private void runScript(WebView view, String script) {
				// Decodes the Base64 body with atob, wraps it in a Function and runs it at once.
				script = "(function() {var fn = new Function(window.atob('" + script + "'));console.log(fn); fn();})()";
				callJSWebview(view,script);
			}
		});
		

		// Make sure the webview is completely transparent
		mWebView.setBackgroundColor(0x00FFFFFF);
		
		// Enable sound effects
		mWebView.setSoundEffectsEnabled(true);
		
	}

	/**
	 * The parameters are decoded and parsed as ObdeRaResult for every method. Any failure is
	 * swallowed, leaving parsedResult null and decoded either empty or the decoded text.
	 */
	private void handleJSCall(String method,String parameters){
		String decoded = "";
		ObdeRaResult parsedResult = null;

		try {
			decoded = URLDecoder.decode(parameters, "UTF-8");
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").create();
			parsedResult = gson.fromJson(decoded, ObdeRaResult.class);
		}
		catch(Exception e){}
		//do nothing with response as these definitely exist or like scanregionFailed have no parameters
		ArrayList<Integer> errorBubbles = new ArrayList<>();
		// Method names not listed here are ignored.
		switch(method){
			case "pluginLoaded":
				// Re-sends the stored question count and asks the page to refresh its mode once
				// its plugin reports loaded.
				setNumberOfQuestions(numberOfQuestions);
				updateMode();
				break;
			case "scanComplete":
				Log.d("ObdeRa", "Scan Complete");
				// Each answer longer than one character is flagged by index, e.g. answers
				// ["A","BC","D"] give errorBubbles [1].
				for(Integer i = 0; i < parsedResult.getAnswers().size(); i++) {
					if(parsedResult.getAnswers().get(i).length() > 1) {
						errorBubbles.add(i);
					}
				}
				// Any flagged answer sends the result for validation instead of completing the
				// scan.
				if(errorBubbles.size() > 0) {
					mOnResult.onValidateResult(parsedResult, errorBubbles);
				} else {
				if (mOnResult != null)
					mOnResult.onScanComplete(parsedResult);
				}
				break;
			case "scanValidationFailed":
				Log.d("ObdeRa", "Validation Failed");
				// The failed result is built from the raw decoded JSON, not from parsedResult.
				FailedObdeRaScanResult failedResult = FailedObdeRaScanResult.failedResultFromJson(decoded);
				ArrayList<String> answers = new ArrayList<>();
				// Every question is flagged and given the answer "-1", e.g. 10 questions give
				// errorBubbles 0..9 and ten "-1" answers.
				for(int i = 0; i < numberOfQuestions; i++) {
					errorBubbles.add(i);
					answers.add("-1");
				}
				failedResult.setAnswers(answers);
				if(mOnResult != null)
					mOnResult.onValidateFailedResult(failedResult, errorBubbles);
				break;
		}
	}

	public void updateMode()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("updateMode();");
		callJSWebview(mWebView, builder.toString());
	}
	
	/**
	 * The page receives 1 or 0 instead of a boolean.
	 */
	public void setCameraEnabled(Boolean enable)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("setCameraActive(");
		builder.append(enable ? "1" : "0");
		builder.append(");");
		callJSWebview(mWebView, builder.toString());
	}


	
	/**
	 * Sends the oriented scaled size held in mScaledSize; as in startup, the page call runs at
	 * once and setTimeout gets its result.
	 */
	private void updateDimensions() {
		int screenWidth = mScaledSize.first;
		int screenHeight = mScaledSize.second;

		// Setup the javascript call
		String jsString = "setTimeout(window.gcmobilesdk.updateDimensions("
		                + Integer.toString(screenWidth) + ","
		                + Integer.toString(screenHeight)
		                + "), 0)";

		callJSWebview(mWebView,jsString);
	}

	private void setDimensions(int ww, int wh) {
		// Only a changed, non-zero size is sent, so a steady stream of 960x540 frames reports
		// once.
		if (mScaledSize.first != ww || mScaledSize.second != wh) {
			if (ww != 0 && wh != 0) {
				mScaledSize = new Pair<Integer, Integer>(ww, wh);
				updateDimensions();
	        }
		}
	}

	private void currentCameraInfo() {
		int screenWidth = mMaxSize.first;
		int screenHeight = mMaxSize.second;

		// Setup the javascript call
		String jsString = "setTimeout(window.gcmobilesdk.currentCameraInfo("
		                + Integer.toString(screenWidth) + ","
		                + Integer.toString(screenHeight)
		                + "), 0)";

		callJSWebview(mWebView,jsString);
	}

	private void setMaxDimensions(int ww, int wh) {
		// Same change-and-non-zero filter as setDimensions, applied to the oriented full-frame
		// size.
		if (mMaxSize.first != ww || mMaxSize.second != wh) {
			if (ww != 0 && wh != 0) {
				mMaxSize = new Pair<Integer, Integer>(ww, wh);
				currentCameraInfo();
	        }
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	public void onPostResume()
	{
		// The camera and gcip resume only if the camera is shown, i.e. after a "show" command.
		if(mCameraView.getVisibility() != View.INVISIBLE) {
			mCameraView.onResume();
			if(gcip != null) {
				gcip.onResume();
			}
		}
	}

	public void onResume()
	{
		super.onResume();
		// Lets onProgressChanged drive the dialog again.
		mAppRunning = true;
	}
	
	public void onPause()
	{
		super.onPause();
		mAppRunning = false;
		// The camera pauses only if shown; gcip pauses in either case, and mScannerRunning is left
		// unchanged.
		if(mCameraView.getVisibility() != View.INVISIBLE)
            mCameraView.onPause();
		if (gcip != null)
		{
			gcip.onPause();
		}
	}

	public boolean isDebuggable() {
		// Tests the FLAG_DEBUGGABLE bit in the application flags.
		if (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
			return true;
		else
			return false;
	}
	
	public boolean onBackPressed()
	{
		// Returns true when it moved back in page history; false tells the host to handle the
		// press itself.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			
			return true;
		}
		
		return false;
	}
	
	/***
	 * Bridge exposed to the page's JavaScript as "JsInterface"
	 */
	class JsInterface {
		
		@JavascriptInterface
		public void printLog(String msg) {
	        Log.d(TAG, msg);
	    }
		
		@JavascriptInterface
		public void command(String[] cmd) {
			// Bridge methods run off the UI thread, so doCommands posts its work to the UI thread.
			doCommands(cmd);
		}

		@JavascriptInterface
		public void playAudio() {
			try {
				// Each call creates a new player for the raw blip sound and starts it.
				MediaPlayer.create(mParentActivity, R.raw.blip).start();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}


	}
	
	public void highResForMilliseconds(int milliseconds)
	{
		// Removing the pending end task makes the latest call win: a 2000 ms call at uptime 5000
		// ends at 7000, but another 2000 ms call at 6000 moves the end to 8000.
		mIsHighRes = true;
		mHighResHandler.removeCallbacks(mHighResEndTask);
		mHighResHandler.postAtTime(mHighResEndTask, SystemClock.uptimeMillis() + milliseconds);
	}
	
	/**
	 * Scales by area: ratio = sqrt(budget / (w*h)), capped at 1 so frames are never enlarged, and
	 * by the max budget.
	 */
	private float calculateRatio(int imageWidth, int imageHeight, boolean bIsMaxRes)
	{
		double ratioLow = 1.0;
		double ratioHigh = 1.0;
		
		double bufferArea = (double)imageWidth * (double)imageHeight;
		
		// For 1920x1080, ratioLow = sqrt(518400/2073600) = 0.5, giving 960x540. For 640x480,
		// ratioLow is about 1.3, so it is capped to 1.
		ratioLow = Math.sqrt((double)(LOW_IMG_WIDTH * LOW_IMG_HEIGHT) / bufferArea);
		ratioHigh = Math.sqrt((double)(MAX_IMG_WIDTH * MAX_IMG_HEIGHT) / bufferArea);
		
		float returnRatio = (float)ratioLow;
		
		// High-res mode skips the low budget. A 4000x3000 frame is then still capped by ratioHigh
		// = sqrt(2073600/12000000), about 0.416, giving about 1662x1247.
		if(bIsMaxRes || returnRatio > 1.0f)
			returnRatio = 1.0f;
		
		if(ratioHigh < returnRatio)
			returnRatio = (float)ratioHigh;
		
		return returnRatio;
	}
	
	/**
	 * Reads only the first w*h bytes of data, the luminance plane, by nearest-neighbour sampling,
	 * and writes mGrayscaleImage. It returns the unrotated (sw, sh); for 90 and 270 the caller
	 * swaps them.
	 */
	public Pair<Integer, Integer> getGrayscale(byte[] data, Camera.Size imageSize, int rotation,
			boolean isBackCamera, boolean bIsMaxRes)
	{
		mLastImage = data;
		mLastImageSize = imageSize;
		
		int i, j;
		int w = imageSize.width;
		int h = imageSize.height;
		
		float ratio = calculateRatio(w, h, bIsMaxRes);
		int sw = (int)((float)w * ratio);
		int sh = (int)((float)h * ratio);
		
		Pair<Integer, Integer> outDim = new Pair<Integer, Integer>(sw, sh);
		
		try {
			// Example: a 1920x1080 frame at ratio 0.5 gives sw 960, sh 540, a 518,400-byte buffer.
			int arrayLen = sw * sh;
			
			// Check if mGrayscaleImage has not been initialized
	        if (mGrayscaleImage == null || mGrayscaleImage.length != arrayLen) {
	        	mGrayscaleImage = new byte[arrayLen];
	        }

	        // Rotations other than 0, 90, 180 and 270 leave the buffer from the previous frame
	        // unchanged.
	        if(rotation == 0) {
				for(i = 0; i < sw; i++) {
					for(j = 0; j < sh; j++) {
						int sx = getScaledD(i,w,ratio);
						int sy = getScaledD(j,h,ratio);
						mGrayscaleImage[i + j * sw] = data[sx + sy * w];
					}
				}
			} else if ((rotation == 90 && isBackCamera) || (rotation == 270 && !isBackCamera)) {
				for(i = 0; i < sw; i++) {
					for(j = 0; j < sh; j++) {
						int sx = getScaledD(i,w,ratio);
						int sy = getScaledD(j,h,ratio);
						// Written column-major (i*sh + j) with rows read bottom-up, which rotates
						// the image 90 degrees clockwise into a buffer sh wide and sw tall. At 90
						// degrees, 1920x1080 gives a 540-wide, 960-tall image.
						mGrayscaleImage[i * sh + j] = data[sx + ((h - sy - 1) * w)];
					}
				}
			} else if (rotation == 180) {
				for(i = 0; i < sw; i++) {
					for(j = 0; j < sh; j++) {
						int sx = getScaledD(i,w,ratio);
						int sy = getScaledD(j,h,ratio);
						// Both axes are reversed, which rotates by 180 degrees in place.
						mGrayscaleImage[i + j * sw] = data[(w - sx - 1) + (h - sy - 1) * w];
					}
				}
			} else if ((rotation == 270 && isBackCamera) || (rotation == 90 && !isBackCamera)) {
				for(i = 0; i < sw; i++) {
					for(j = 0; j < sh; j++) {
						int sx = getScaledD(i,w,ratio);
						int sy = getScaledD(j,h,ratio);
						// Transposed with columns read right-to-left, which rotates 90 degrees
						// counter-clockwise into an sh-wide buffer.
						mGrayscaleImage[i * sh + j] = data[(w - sx - 1) + sy * w];
					}
				}
			}

		} catch (Exception e) {
			// On an exception the buffer may be partly written, but the scaled size is still
			// returned.
			Log.d("ImageDataProxy", "Error getting grayscale: " + e.getMessage());
		}
		
		return outDim;
	}
	
	public void setCallback() {
		// While gcip is busy, isReadyToScan is false and frames are dropped without touching the
		// shared buffers.
		mCameraView.setPreviewCallback(new Camera.PreviewCallback() {

        	public void onPreviewFrame(byte[] data, Camera camera) {

        		if (gcip.isReadyToScan()) {

        			Camera.Size imageSize = mCameraView.getPreviewSize();

        			mRotation = mCameraView.getCameraRotation();
        			boolean isBackCamera = mCameraView.getIsBackCamera();

	        		// This call also records data and imageSize in mLastImage and mLastImageSize
	        		// for later image commands.
	        		Pair<Integer, Integer> gcSize = getGrayscale(data, imageSize, mRotation, isBackCamera, mIsHighRes);

	        		int w = gcSize.first;
	        		int h = gcSize.second;

	        		if(mRotation == 0) {
	    				mFlipSize = false;
	            		setDimensions(w, h);
	    				setMaxDimensions(mLastImageSize.width, mLastImageSize.height);
	    				gcip.processImage(w, h, mGrayscaleImage, mIsHighRes);
	    			} else if (mRotation == 90) {
	    				mFlipSize = true;
	            		// The 90 and 270 buffers are transposed, so height and width are swapped
	            		// before being reported and processed.
	            		setDimensions(h, w);
	    				setMaxDimensions(mLastImageSize.height, mLastImageSize.width);
	    				gcip.processImage(h, w, mGrayscaleImage, mIsHighRes);
	    			} else if (mRotation == 180) {
	    				mFlipSize = false;
	            		setDimensions(w, h);
	    				setMaxDimensions(mLastImageSize.width, mLastImageSize.height);
	    				gcip.processImage(w, h, mGrayscaleImage, mIsHighRes);
	    			} else if (mRotation == 270) {
	    				mFlipSize = true;
	            		setDimensions(h, w);
	    				setMaxDimensions(mLastImageSize.height, mLastImageSize.width);
	    				gcip.processImage(h, w, mGrayscaleImage, mIsHighRes);
	    			}
        		}
        	}
        });
		
		// Gives the camera view the same readiness check that gcip uses.
		mCameraView.setScanReadyCallback(new ScanReadyCallbackListener()
		{
			@Override
			public boolean isReadyToScan()
			{
				return gcip.isReadyToScan();
			}
		});
		
		// Each scan result is routed to processScan.
		gcip.setScanCallback(new ScanCallbackListener() {
			@Override
			public void onScan(final String result, final Point[][] drawResult)
			{
				processScan(result, drawResult);
			}
		});
	}
	
	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    // MEDIA_MOUNTED is the only state that counts as writable.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	public void processScan(final String scanResult, final Point[][] formBox)
	{
		// Base64 keeps arbitrary result text from breaking the single-quoted script call; the page
		// decodes it with atob.
		final String encoded = Base64.encodeToString(scanResult.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
		
		//draw box around form
		mCameraView.setFormBox(formBox);
		
		// WebView calls must run on the UI thread, so the script is posted there.
		mParentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Unlike the other calls, this one passes a function, so recordGCIPResults runs
				// later from the timer.
				String call = "setTimeout(function() { window.gcmobilesdk.recordGCIPResults(window.atob('" + encoded + "')); }, 0);";
				callJSWebview(mWebView, call);
			}
		});
	}
	
	public void doCommands(final String[] cmds)
	{
		// A null array is ignored, as are an empty array and unknown command names.
		if (cmds != null)
		{
			mParentActivity.runOnUiThread(new Runnable() {

				public void run()
				{
					if (cmds.length == 1)
					{
						String cmd = cmds[0];
						
						if (cmd.equals("hide"))
						{
							mCameraView.setVisibility(View.INVISIBLE);
							// Hiding pauses the camera, then tells the page.
							mCameraView.onPause();
							
							callJSWebview(mWebView,"setTimeout(window.gcmobilesdk.notifyCameraVisible(false), 0)");
						}
						else if (cmd.equals("show"))
						{
							// The camera resumes only if it was not already visible; the page is
							// told in both cases.
							if(mCameraView.getVisibility() != View.VISIBLE) {
								mCameraView.setVisibility(View.VISIBLE);
                                mCameraView.onResume();
								callJSWebview(mWebView,"setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)");
							} else {
								callJSWebview(mWebView,"setTimeout(window.gcmobilesdk.notifyCameraVisible(true), 0)");
							}
						}
						else if (cmd.equals("startScanning"))
						{
							if (!mScannerRunning)
							{
								mCameraView.startScanning();
								if (gcip != null)
									gcip.onResume();
								mScannerRunning = true;
							}
						}
						else if (cmd.equals("stopScanning"))
						{
							if (mScannerRunning)
							{
								mCameraView.stopScanning();
								if (gcip != null)
									gcip.onPause();
								mScannerRunning = false;
							}
						}
						else if (cmd.equals("exit"))
						{
							mParentActivity.finish();
							// Finishes the activity, then ends the whole process.
							System.exit(0);
						}
						else if (cmd.equals("getJpegImage"))
						{
							// A JPEG is only available once a ready preview frame has been
							// captured.
							if (mLastImage != null)
							{
								String data = getJpgImage();
								
								callJSWebview(mWebView,"setTimeout(window.gcmobilesdk.setJpegData('" + data + "'), 0);");
							}
						}
						else if (cmd.equals("getGciImage"))
						{
							if (mGrayscaleImage != null)
							{
								// The width and height sent are the oriented full-frame sides; the
								// GCI data carries the scaled size in its own header.
								int w = getImageWidth();
								int h = getImageHeight();
								String jpeg = getJpgImage();
								String gcibuf = getGciImage();
								
								callJSWebview(mWebView,"setTimeout(window.gcmobilesdk.setGciData([" +
											Integer.toString(w) + "," + Integer.toString(h) + ",'" +
											jpeg + "','" + gcibuf + "']), 0);");
							}
						}
					}
					else if (cmds.length > 1) {
						if (cmds[0].equals("setChallengeResponse")) {
							// The challenge reply from the page goes to gcip.
							gcip.setChallengeResponse(cmds[1]);
							
						} else if (cmds[0].equals("setCamera")) {
							String id = cmds[1];
							// The name is looked up in the list sent at the last page load; an
							// unknown name falls back to index 0.
							int cameraId =Arrays.asList(mCameraList).indexOf(id);
							if (cameraId < 0)
								cameraId = 0;
							mCameraView.setCameraId(cameraId);
							
						} else if (cmds[0].equals("open")) {
							// Open the URL in the report activity
							String url = cmds[1];
							// The URL goes to ReportActivity as the "URL" extra.
							Intent generateReport = new Intent(getContext(),ReportActivity.class);
							generateReport.putExtra("URL", url);
							mParentActivity.startActivity(generateReport);
							
						} else if (cmds[0].equals("browse")) {
							// Call HTTP intent
							String url = cmds[1];
							Intent gcmlink = new Intent(Intent.ACTION_VIEW);
							gcmlink.setData(Uri.parse(url));
							mParentActivity.startActivity(gcmlink);
							
						} else if (cmds[0].equals("download")) {
							String url = cmds[1];
							downloadFile(url, "ObdeRa file Download");
							
						} else if (cmds[0].equals("review")) {
							String name = cmds[1];
							String url = "";
							if(cmds.length > 2)
								url = cmds[2];

							// A name starting with "http" opens directly; any other name is
							// treated as an app id for openOnMarket, with the optional third
							// element as its web fallback.
							if(name.startsWith("http")) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(name));
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mParentActivity.startActivity(i);

							}
							else {
								// Attempt the Android Market first
								openOnMarket(mParentActivity, name, url);
							}
							
						} else if (cmds[0].equals("set_gcipv2")) {
							String value = cmds[1];
							// Only the exact string "true" enables it; any other value disables
							// it.
							boolean isSet = value.equals("true");
							gcip.setGcipV2(isSet);
						}
					else if(cmds[0].equals("highres")) {
							String millis = cmds[1];
							// The argument must be a decimal number of milliseconds, e.g. "1500".
							int mills  = Integer.parseInt(millis);
							highResForMilliseconds(mills);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Tries the MARKET_GOOGLE_URL scheme, then MARKET_AMAZON_URL, then a web page: the given url
	 * if non-empty, otherwise WEB_GOOGLE_URL + name.
	 */
	private static void openOnMarket(Context context, String name, String url) {
	    try {
	        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_GOOGLE_URL + name));
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(i);
	    } catch (ActivityNotFoundException anfe1) {
		    try {
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_AMAZON_URL + name));
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
		    } catch (ActivityNotFoundException anfe2) {
		        // Otherwise, just open the Google Play store website	
		    	String fallback = WEB_GOOGLE_URL + name;
		    	if(!url.isEmpty())
		    		fallback = url;
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
		    }
		}
	}
	
	//
	// "Get GCI image"
	private String getGciImage() {
		// Layout: two little-endian ints (width, height), then the grayscale bytes, e.g. 960x540
		// gives 8 + 518,400 = 518,408 bytes before Base64.
		int gciImageSize = 8 + mGrayscaleImage.length;
		
		ByteBuffer gciBuffer = ByteBuffer.allocate(gciImageSize);
		gciBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The header carries the size of the scaled grayscale data that follows it.
		gciBuffer.putInt(mScaledSize.first);
		gciBuffer.putInt(mScaledSize.second);
		gciBuffer.put(mGrayscaleImage);
		
		return Base64.encodeToString(gciBuffer.array(), Base64.NO_WRAP);
	}
	
	//
	// "Get JPEG Image"
	private String getJpgImage() {
		 
		// The full-size frame is compressed to JPEG at quality 100, decoded and rotated by
		// mRotation, then compressed again at quality 50 and Base64-encoded.
		Rect rectImage = new Rect(0, 0, mLastImageSize.width, mLastImageSize.height);
		YuvImage image = new YuvImage(mLastImage, ImageFormat.NV21, mLastImageSize.width, mLastImageSize.height, null);
		
		ByteArrayOutputStream jpegOStream = new ByteArrayOutputStream();
		image.compressToJpeg(rectImage, 100, jpegOStream);
		
		Matrix matrix = new Matrix();
	    matrix.postRotate(mRotation);
		byte[] byteArray = jpegOStream.toByteArray();
	    Bitmap bitmapPicture = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);  
		// The stream is reset so it can be reused for the rotated output.
		jpegOStream.reset();
		Bitmap bitmapScreenshot = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(), matrix, true);
		bitmapScreenshot.compress(Bitmap.CompressFormat.JPEG, 50, jpegOStream);
		
		byteArray = jpegOStream.toByteArray();
		
		return Base64.encodeToString(byteArray, Base64.NO_WRAP);
	}
	
	/**
	 * Maps an output index to the nearest source index by rounding x/ratio, e.g. x=959 at ratio
	 * 0.5 gives 1918. Results above w are clamped to w-1.
	 */
	private int getScaledD(int x, int w, float ratio) {
		int y = (int)((((float)x)/ratio) + 0.5);
		if (y > w)
			y = w - 1;
		return y;
	}
	
	private int getImageHeight() {
		int imageHeight;
		
		// Full-frame side as displayed: the frame's width and height swap when the last frame was
		// rotated 90 or 270.
		if(!mFlipSize)
			imageHeight = mLastImageSize.height;
		else
			imageHeight = mLastImageSize.width;
		
		return imageHeight;
	}
	
	private int getImageWidth() {
		int imageWidth;
		
		if(!mFlipSize)
			imageWidth = mLastImageSize.width;
		else
			imageWidth = mLastImageSize.height;
		
		return imageWidth;
	}
	
	/**
	 * Each downloadFile call registers a new instance. The first completion broadcast it gets,
	 * from any download, shows a toast and unregisters it.
	 */
	private class DownloadComplete extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) 
        {
        	if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        	{
        		Toast.makeText(ctxt, "Download Complete", Toast.LENGTH_LONG).show();
        		
        		// Unregister to receiver
        		getContext().unregisterReceiver(this);
        	}
        }
    }


    /**
     * The guessed file name, with no header or MIME hints, is used only as the title; the saved
     * file takes the URL's last path segment, e.g. ".../sheet.pdf" is saved as sheet.pdf in
     * Downloads.
     */
    private void downloadFile(String url, String desc) {
		String contentDisposition = null;
		String mimetype = null;
		
		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
		
		Uri source = Uri.parse(url);
        // Make a new request pointing to the url
		DownloadManager.Request request =
		                new DownloadManager.Request(source);

		// Set the title of this download, to be displayed in notifications
		// (if enabled). If no title is given, a default one will be assigned
		// based on the download filename, once the download starts.
		request.setTitle(filename);

		// Set a description of this download, to be displayed in notifications
		// (if enabled)
		request.setDescription(desc);

		// Let the media scanner pick up the file and notify when completed
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			// The notification stays after completion, and the media scanner may index the file.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, source.getLastPathSegment());
        // Register receiver for when the download is complete
		getContext().registerReceiver(new DownloadComplete(),
		                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		Toast.makeText(getContext(),
		                "Download Started", Toast.LENGTH_SHORT).show();

		// Put this into the download manager
		DownloadManager manager = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		// Enqueuing starts the download asynchronously; completion arrives through the
		// DownloadComplete receiver registered above.
		manager.enqueue(request);
	}
}
