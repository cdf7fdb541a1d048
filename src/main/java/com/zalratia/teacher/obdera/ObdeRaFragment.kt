/*
 * Hosts a Compose screen in a Fragment that shows a title, a switch and a web page loaded from the
 * app's assets, along with the camera view that goes with that page. The web view is built in
 * composition, taken out of its parent and then handed to AndroidView together with its camera
 * view.
 */
package com.zalratia.teacher.obdera

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import com.zalratia.teacher.grader.MCObdeRaWebView

/**
 * Hosts the ObdeRa Compose screen inside a plain Fragment.
 */
class ObdeRaFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The Compose content is the fragment's whole view.
        return ComposeView(requireContext()).apply {
            setContent {
                ObdeRaView("Test Title")
            }
        }
    }
}

@Composable
fun ObdeRaView(title: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Start)
        )
        Switch(
            checked = true,
            onCheckedChange = {},
            modifier = Modifier.align(Alignment.End)
        )
        // Throws if the composition context is not an Activity.
        val context = LocalContext.current as Activity
        val webView = MCObdeRaWebView(context, "file:///android_asset/obdera.html").apply webView@{
            // Content access and JavaScript are turned on for the asset page.
            settings.setAllowContentAccess(true)
            settings.javaScriptEnabled = true
            (parent as ViewGroup).apply {
                removeView(this@webView)
                removeView(getmCameraView())
            }
            // The existing params must be FrameLayout params; the margin is in pixels.
            layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = 80
            }
        }
        // The camera view is added to the column before the web view, so it sits above it.
        AndroidView(factory = { webView.getmCameraView() })
        AndroidView(factory = { webView })
    }
}

@Preview
@Composable
fun PreviewObdeRaView() {
    ObdeRaView("Test Title")
}
