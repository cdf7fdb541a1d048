/*
 * Shows the standards detail layout only; it keeps no state and reads no Intent extras.
 */
package com.zalratia.teacher.standards

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalratia.teacher.R

class StandardsDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_standards_detail)
    }
}
