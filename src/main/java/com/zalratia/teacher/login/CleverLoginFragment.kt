/*
 * Opens the server's "/auth/clever" page inside an embedded WebView. Before the first request it
 * sets a mobile_sso=true cookie on the API base URL. The host activity's busy view stays up until
 * the page finishes or fails to load. Each finished page is reported to the activity when that
 * activity is a LoginActivity. onCreateView must bind webView before setupWebView runs.
 */
package com.zalratia.teacher.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.zalratia.teacher.R
import com.zalratia.teacher.singletons.APIManager
import com.zalratia.teacher.utilities.hideBusyView
import com.zalratia.teacher.utilities.showBusyView

/**
 * A simple [Fragment] subclass.
 * Use the [CleverLoginFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class CleverLoginFragment : Fragment() {

    /**
     * Assigned in onCreateView just before setupWebView uses it; reading it before the view exists
     * throws.
     */
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_clever_login, container, false)
        webView = view.findViewById(R.id.clever_web_view)
        setupWebView()
        return view
    }

    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {
            // Runs after each page finishes loading in this WebView, not only the first one, so
            // cleverPageFinished can be reached several times during the flow.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@CleverLoginFragment.activity?.apply {
                    hideBusyView()
                }
                (activity as? LoginActivity)?.cleverPageFinished()
            }
            // Clears the busy view on a load error but, unlike onPageFinished, does not notify
            // LoginActivity.
            override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                super.onReceivedError(view, request, error)
                this@CleverLoginFragment.activity?.apply {
                    hideBusyView()
                }
            }
            // Returning false keeps every navigation, redirects included, inside this WebView, so
            // later pages also reach onPageFinished here.
            override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?): Boolean {
                // Let the WebView load every URL itself
                return false
            }
        }
        // Shown before the load starts and hidden by either the finish or the error callback
        // above.
        this@CleverLoginFragment.activity?.apply {
            showBusyView()
        }
        val cookieManager = CookieManager.getInstance()
        // The cookie is set before loadUrl so the very first request to the base URL already
        // carries mobile_sso=true.
        cookieManager.setCookie(APIManager.baseURL(), "mobile_sso=true")
        webView.loadUrl("${APIManager.baseURL()}/auth/clever")
    }



    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment
         *
         * @return A new instance of fragment CleverLoginFragment.
         */
        @JvmStatic
        fun newInstance() =
            CleverLoginFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
