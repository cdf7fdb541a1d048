/*
 * Shows a full-screen WebView that loads the address passed in the launching intent's "URL" extra,
 * with JavaScript, DOM storage and databases on and caching off. A non-cancelable horizontal
 * progress dialog follows page loading, and onResume and onPause set the mAppRunning flag that
 * decides whether the dialog may be shown. Back steps through page history before finishing, and a
 * page that closes its own window also finishes the activity.
 */
package com.obdera.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ReportActivity extends Activity {
	private final static String TAG = "ReportActivity";

	private String mUrl = "";
	private WebView mWebView = null;
	private ProgressDialog mProgressDialog = null;
	private boolean mAppRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// Remote inspection of page content is turned on only when the app is built
			// debuggable.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		mProgressDialog = new ProgressDialog(ReportActivity.this);
		mProgressDialog.setMessage("Loading ObdeRa");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);

		mWebView = new WebView(ReportActivity.this);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			// Below KITKAT the database path is set to an app-private "databases" directory; later
			// versions skip both this and the render priority.
			final String databasePath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
			mWebView.getSettings().setDatabasePath(databasePath);
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		mWebView.getSettings().setDomStorageEnabled(true);

		if (extras != null) {
			mUrl = extras.getString("URL");
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Page console output goes to logcat as message, line number and source; returning
				// true marks it as handled.
				Log.d(TAG, consoleMessage.message() + " #" +
						consoleMessage.lineNumber() + " --" + consoleMessage.sourceId());
				return true;
			}
			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				finish();
			}
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The dialog is only shown or updated while the activity is resumed, so it never
				// appears over a paused screen; a load that ends while paused still closes it.
				if(mAppRunning) {
					// For example, progress 40 with the dialog hidden shows it and sets 40;
					// progress 100 sets 100 and then dismisses it.
					if (newProgress < 100 && !mProgressDialog.isShowing()) {
						mProgressDialog.show();

					}

					mProgressDialog.setProgress(newProgress);
					if (newProgress == 100) {
						mProgressDialog.dismiss();
					}
				} else if (newProgress == 100) {
					mProgressDialog.dismiss();
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every navigated link loading inside this WebView.
				return false;
			}
		});
		// Loading starts here, before onResume sets mAppRunning, so progress reported before the
		// activity resumes never shows the dialog.
		mWebView.loadUrl(mUrl);
		addContentView(mWebView, new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onResume() {
		super.onResume();
		mAppRunning = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mAppRunning = false;
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
}
