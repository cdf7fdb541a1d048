/*
 * Hosts the downtime screen: expected uptime text from the launching intent goes into the layout's
 * DowntimeFragment, and that fragment's unlock callback adds the app info screen to the downtime
 * container.
 */
package com.zalratia.teacher.other

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalratia.teacher.R
import com.zalratia.teacher.app_info.AppInfoFragment
import com.zalratia.teacher.utilities.addFragment

class DowntimeActivity : AppCompatActivity(),
    DowntimeFragment.OnFragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downtime)
        val outage = intent.getStringExtra("expected_uptime")
        // Takes the first fragment in the manager, so the layout must already have created the
        // DowntimeFragment by this point.
        val downtimeFragment = supportFragmentManager.fragments[0] as DowntimeFragment
        outage?.let {
            downtimeFragment.setEstimatedDowntimeString(it)
        }
    }

    override fun onAppInfoEnabled() {
        val appInfo = AppInfoFragment.newInstance()
        addFragment(appInfo, R.id.downtime_fragment_container, true)
    }

}
