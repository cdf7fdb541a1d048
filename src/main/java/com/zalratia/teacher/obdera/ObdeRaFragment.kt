package com.zalratia.teacher.obdera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

/**
 * Hosts the ObdeRa Compose screen inside a plain Fragment.
 */
class ObdeRaFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // The title is a fixed string, not taken from arguments.
                ObdeRaView("Test Title")
            }
        }
    }
}
