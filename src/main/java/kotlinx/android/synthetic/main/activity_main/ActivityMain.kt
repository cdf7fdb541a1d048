// Stands in for the views of activity_main that the Kotlin Android Extensions plugin (gone from Kotlin 2) generated.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.zalratia.teacher.R

/**
 * Looked up anew on each access and never cached; fails when the activity's layout has no view
 * with that id.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
